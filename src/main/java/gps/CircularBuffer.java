package gps;

public class CircularBuffer {
    private int fp = 0;              /* Takes values -1 to (qMaxSize-1)  */
    private int qMaxSize;                  /* Maximum Queue Size               */
    private Object[] q;       /* Holding Queue                    */
    private int qs = 0;              /* Current size of the queue        */

    public CircularBuffer(int size){
    	qMaxSize = size;
        fp = -1; qs = 0; q = new Object[qMaxSize];
    }

    public Object delete() {
        if (!emptyq()) {
            // Gives the oldest item, qs slots (after the decrement) behind the newest at fp. fp stays,
            // so inserts go on after the newest.
            qs--; return q[(fp - qs + qMaxSize) % qMaxSize];
        } else {
            // An empty buffer logs to stderr and returns null instead of throwing.
            System.err.println("Underflow"); return null;
        }
    }

    public void insert(Object c) {
        // fp wraps to 0 after qMaxSize-1. Once qs reaches qMaxSize, inserts keep overwriting slots
        // while the size stays at capacity.
        fp++;
        if (fp == qMaxSize)
        	fp = 0;
        q[fp] = c;
        if (qs < qMaxSize)
        	qs++;
    }

    public boolean emptyq() { return (qs == 0); }

    public int size() { return qs; }

    public Object get(int pos){
    	if (qs == 0)
    		return null;
    	else{
    		// Wraps at most once. For example, with size 5, fp 3 and pos 4, the index is 7 - 5 =
    		// 2.
    		int posData = fp + pos;
    		if (posData >= qMaxSize)
    			posData -= qMaxSize;
    		
    		return q[posData];
    	}    	
    }

    public boolean fullq() { return qs == qMaxSize; }
}
