// Stand-in for the sh.lilith.component library: names the orientation component to Components.getComponent.
package sh.lilith.component.orientation;

public final class OrientationApi {
    public static final Class<OrientationComponent> API = OrientationComponent.class;
}
