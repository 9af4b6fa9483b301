package sh.lilith.lilithchat.functional;

/**
 * A value that arrives later. A task made from a Loader starts loading at once; continuations
 * added with then/map run when the value arrives (at once if it is already there), on the thread
 * that delivers it. all/whenAll/zip wait for several tasks and give their values in task order.
 */
public class Task2<T> {
    private boolean done;
    private T value;
    /** Continuations waiting for the value, in the order they were added. */
    private TaskNode head;
    private TaskNode tail;

    private Task2() {
    }

    public static <T> Task2<T> create(Loader<T> loader) {
        final Task2<T> task = new Task2<>();
        loader.load(new ValueCallback2<T>() {
            @Override
            public void accept(T value) {
                task.complete(value);
            }
        });
        return task;
    }

    public static <T> Task2<T> from(Loader<T> loader) {
        return create(loader);
    }

    public static <T> Task2<T> fromLoader(Loader<T> loader) {
        return create(loader);
    }

    public static <T> Task2<T> ofLoader(Loader<T> loader) {
        return create(loader);
    }

    public static <T> Task2<T> of(T value) {
        Task2<T> task = new Task2<>();
        task.complete(value);
        return task;
    }

    public static <T> Task2<T> ofValue(T value) {
        return of(value);
    }

    /** Waits for every task (each element a Task2) and gives their values in the same order. */
    public static Task2<Object[]> all(Object... tasks) {
        final Task2<Object[]> result = new Task2<>();
        final Object[] values = new Object[tasks.length];
        final int[] remaining = {tasks.length};
        final IndexedConsumer collector = new IndexedConsumer() {
            @Override
            public void accept(int i, Object o) {
                boolean last;
                synchronized (values) {
                    values[i] = o;
                    last = --remaining[0] == 0;
                }
                if (last) result.complete(values);
            }
        };
        if (tasks.length == 0) {
            result.complete(values);
        }
        for (int i = 0; i < tasks.length; i++) {
            final int index = i;
            @SuppressWarnings("unchecked")
            Task2<Object> task = (Task2<Object>) tasks[i];
            task.whenDone(new Runnable() {
                @Override
                public void run() {
                    collector.accept(index, task.value);
                }
            });
        }
        return result;
    }

    public static Task2<Object[]> whenAll(Object... tasks) {
        return all(tasks);
    }

    public static Task2<Object[]> zip(Task2<?> first, Task2<?> second) {
        return all(first, second);
    }

    /** A task holding what the mapper makes of this task's value. */
    public Task2<T> then(final ResultMapper<T> mapper) {
        final Task2<T> next = new Task2<>();
        whenDone(new Runnable() {
            @Override
            public void run() {
                next.complete(mapper.apply(value));
            }
        });
        return next;
    }

    public Task2<T> map(ResultMapper<T> mapper) {
        return then(mapper);
    }

    private void whenDone(Runnable continuation) {
        synchronized (this) {
            if (!done) {
                TaskNode node = new TaskNode(continuation);
                if (tail == null) head = node;
                else tail.next = node;
                tail = node;
                return;
            }
        }
        continuation.run();
    }

    /** Only the first value counts; later calls of the loader's callback are ignored. */
    private void complete(T result) {
        TaskNode node;
        synchronized (this) {
            if (done) return;
            done = true;
            value = result;
            node = head;
            head = tail = null;
        }
        for (; node != null; node = node.next) {
            node.task.run();
        }
    }
}
