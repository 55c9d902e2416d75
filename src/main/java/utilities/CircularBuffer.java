package utilities;

/**
 * Circular Buffer
 */
public class CircularBuffer {
    private Object[] q;
    private int qMaxSize;
    private int fp = 0;
    private int qs = 0;

    public CircularBuffer(int qMaxSize) {
        this.qMaxSize = qMaxSize;
        this.fp = -1;
        this.qs = 0;
        q = new Object[this.qMaxSize];
    }

    public Object delete() {
        if (emptyq() == false) {
            // fp stays on the newest item; the oldest, at the front, is taken
            qs--;
            return q[(fp - qs + qMaxSize) % qMaxSize];
        } else {
            System.err.println("Underflow");
            return null;
        }
    }

    public void insert(Object c) {
        fp++;
        // loop back for circular queue
        if (fp == qMaxSize) {
            fp = 0;
        }
        q[fp] = c;
        if (qs < qMaxSize) {
            qs++;
        }

    }

    public boolean emptyq() {
        return (qs == 0);
    }

    public int size() {
        return qs;
    }

    // get an object at 0-based index i from the front
    public Object get(int i) {
        if (qs == 0) {
            return (null);
        } else {
            int j = fp + 1 - qs + i + qMaxSize;
            if (j >= qMaxSize) {
                j = j - qMaxSize;
            }
            return (q[j]);
        }
    }

    public boolean fullq() {
        return (qs == qMaxSize);
    }

}
