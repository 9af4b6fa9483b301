package sh.lilith.lilithchat.pojo;

/** A group member offered for an @mention. */
public class GroupMemberEntry {
    public long uid;
    public String name;
}
