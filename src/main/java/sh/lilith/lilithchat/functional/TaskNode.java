/*
 * Singly linked node holding one task and a link to the next node.
 */
package sh.lilith.lilithchat.functional;

class TaskNode {

    public Runnable task;
    public TaskNode next;

    public TaskNode(Runnable task) {
        this.task = task;
    }

}
