// Stand-in for the sh.lilith.component library: names the notch component to Components.getComponent.
package sh.lilith.component.notch;

public final class NotchApi {
    public static final Class<NotchComponent> API = NotchComponent.class;
}
