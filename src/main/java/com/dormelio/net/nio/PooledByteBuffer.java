package com.dormelio.net.nio;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.nio.ByteBuffer;

/**
 * Poolable ByteBuffer class.  
 * 
 */
public class PooledByteBuffer extends PooledObject
{

    /** The ByteBuffer to be encapsulated by this object. */
    private ByteBuffer  buffer;

    /**
     * Every pooled buffer is a direct buffer of 2048 bytes. Pooling avoids allocating direct
     * memory again for each use.
     */
    private static final int BUFFER_SIZE = 2 * 1024;

    /** The object pool for this class. */
    private static ObjectPool pool =
                                ObjectPool.getInstance (PooledByteBuffer.class);
    
    /**
     * Class constructor.
     */
    public PooledByteBuffer ()
    {
        buffer = ByteBuffer.allocateDirect (BUFFER_SIZE);
    }
    
    /**
     * Pooled object cleanup.  This results in the encapulated ByteBuffer
     * being cleared so that it is empty when reused.
     */
    public void poCleanup ()
    {
        // Resets position to 0 and limit to capacity (2048). The old bytes are not zeroed.
        buffer.clear();
    }
    
    /**
     * Get the encapsulated byte buffer.
     *
     * @return  byte buffer
     */
    public ByteBuffer getBuffer ()
    {
        return buffer;
    }
    
    /**
     * Allocate a PooledByteBuffer from the object pool.  Note that the
     * encapsulated byte buffer will be empty.
     *
     * @return  pooled byte buffer
     */
    public static PooledByteBuffer getInstance ()
    {
        return (PooledByteBuffer)pool.alloc();
    }
}
