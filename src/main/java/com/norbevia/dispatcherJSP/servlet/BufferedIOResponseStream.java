/*
 * Connects a producer writing response bytes to a consumer reading them, through a queue of 64 KB
 * buffers. The writer side, BufferedReceiverStream, fills a current buffer and hands full ones to
 * _vFilledBuffers. This class reads them back out as an InputStream, blocking with a timeout while
 * the queue is empty and the stream has not ended. Drained buffers go back to a static pool shared
 * by all instances. When the pending bytes reach the response buffer size, or the writer ends, a
 * headers buffer is placed at the front of the queue and the response is marked committed, so
 * headers precede the body.
 */
package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.logging.LogControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public final class BufferedIOResponseStream extends InputStream {
	/**
	 * Capacity of every Buffer; the writer queues a buffer exactly when its fill index reaches
	 * this size.
	 */
	static int DEFAULT_BUFFER_SIZE = 65536;
	private static long DEFAULT_READ_WAIT_MS = 10000;
	/**
	 * Cap on pooled empty buffers; a buffer released when the pool is full is not kept and is left
	 * to the garbage collector.
	 */
	private static int MAX_BUFFER_POOL_SIZE = 200;

	/**
	 * Static counter behind getNextBufferId, so buffer ids keep increasing across all instances.
	 */
	static int _nNextBufferId =0;
	
	/**
	 * Pool of reusable empty buffers shared by every stream instance; additions and removals lock
	 * the list itself.
	 */
	private static LinkedList _vEmptyBuffers = new LinkedList();
	
	/**
	 * FIFO of buffers ready for the reader; its monitor also guards commit checks, resets and the
	 * wait/notify handoff between writer and reader.
	 */
	LinkedList _vFilledBuffers = new LinkedList();
	
	
	/** usually null, unless buffer filled a request read but not consumed as yet */
	Buffer _currentReadBuffer = null;
	
	
	/** read wait timeout in milliseconds */
	private long _timeoutMillis = DEFAULT_READ_WAIT_MS;
	private BufferedReceiverStream _receiverStream = null;
	
	/**
	 * this boolean is set when the buffer can be closed(), 
	 * meaning that no more bytes can be produced.
	 */
	boolean m_entireStreamRead = false;


	/**
	 * Response whose headers are serialized into the first queued buffer and whose committed flag
	 * decides whether a commit still has to happen.
	 */
	StandaloneHttpServletResponse m_response;
    /**
     * Byte count of pending data that triggers a commit in commitIfAble; changed through
     * setResponseBufferSize.
     */
    private int m_responseBufferSize = 8192;
    private boolean m_headersSent = false; 
    
    
	/**
	 * blockMS becomes the longest single wait in acquireBufferFromList_WithWait; the receiver
	 * stream is created once here, so getOutputStream always returns the same writer.
	 */
	public BufferedIOResponseStream(long blockMS ,  StandaloneHttpServletResponse response){
		m_response = response;
		_timeoutMillis = blockMS;
		_receiverStream = new BufferedReceiverStream(this);
	}
// ==========================================================================================
// START section software in this section manages the reading out of the stream
// ==========================================================================================	
	

	protected void setResponseBufferSize(int responseBufferSize){
		m_responseBufferSize = responseBufferSize;			
	}
	
	/**
	 * Returns null only at end of stream: when the end flag is set and the queue is empty, either
	 * before or after waiting. The read index is set to -1 so reading starts at byte 0.
	 */
	private Buffer acquireFilledBuffer()
	{
		Buffer buff = null; 
		synchronized (_vFilledBuffers)
		{
			//basically there isn't any more data it's marked stream read and nothing in vfilled
			//so there can't be anymore
			if( _vFilledBuffers.isEmpty() && m_entireStreamRead) {
				buff=null;
			} else {
				buff = acquireBufferFromList_WithWait();
			}
		}
		
		if (buff != null) 
        {
			buff._nIdxLastRead = -1;
        }
		return buff;
	}
	/**
	 * Post-increments the counter: the first call returns 0, the next 1, and so on.
	 */
	public static synchronized int getNextBufferId(){
		return _nNextBufferId++;
	}
	/**
	 * Queues a buffer for the reader and wakes one waiting thread; null is ignored so callers can
	 * pass an absent current buffer.
	 */
	void releaseFilledBuffer(Buffer buff)
	{
		if (buff != null) {
			synchronized (_vFilledBuffers) {
				_vFilledBuffers.addLast(buff);
				_vFilledBuffers.notify();
			}
		}
	}
	/**
	 * Reuses a pooled buffer after resetting its indices, otherwise allocates a fresh
	 * DEFAULT_BUFFER_SIZE buffer.
	 */
	Buffer acquireEmptyBuffer()
	{
		Buffer buffRet = null;
		
		synchronized (_vEmptyBuffers)
		{
			if (!_vEmptyBuffers.isEmpty())
			{
				buffRet = (Buffer) _vEmptyBuffers.removeFirst();
				buffRet.reset();
			}
		}
		
		if (buffRet == null)
		{
			buffRet = new Buffer(this);
		}
		return buffRet;
	}
	

	/**
	 * Returns a drained buffer to the shared pool unless the pool already holds
	 * MAX_BUFFER_POOL_SIZE buffers.
	 */
	void releaseEmptyBuffer(Buffer buff)
	{
		if (buff != null) {
			synchronized (_vEmptyBuffers) {
				if (_vEmptyBuffers.size() < MAX_BUFFER_POOL_SIZE)
					_vEmptyBuffers.add(buff);
			}
		}
	}
	/**
	 * Loops while the queue is empty and the end flag is unset, rechecking after each wakeup or
	 * timeout; an interrupt is swallowed and waiting continues. Returns the head buffer, or null
	 * when the end flag was set with nothing queued.
	 */
	private Buffer acquireBufferFromList_WithWait()
	{
		Buffer buffRet = null;
		
		synchronized (_vFilledBuffers)
		{

			while (_vFilledBuffers.isEmpty()) // this has to be a while loop because of spurious wakeups
			{
				if (m_entireStreamRead)
				{
					break;		
				}
				try
				{
				// if entire stream hasn't been read (ie from socket to buffers) then wait until a buffer is available
					_vFilledBuffers.wait(_timeoutMillis); //wait with a timeout so a missed notify cannot block forever
				}
				catch (InterruptedException ex)
				{
				}
			}
			//some buffers have been filled or they are all empty or end of stream..
			
			if (!_vFilledBuffers.isEmpty())
			{
				buffRet = (Buffer) _vFilledBuffers.removeFirst();
			}
		}
		
		return buffRet;
	}
	
	/**
	 * Non-blocking removal of the head of any list; returns null when the list is empty.
	 */
	Buffer acquireBufferFromList_NoWait(LinkedList list)
	{
		Buffer buffRet = null;
		
		synchronized (list)
		{
			if (!list.isEmpty())
			{
				buffRet = (Buffer) list.removeFirst();
			}
		}
		return buffRet;
	}

	/**
	 * Called after every bulk write. Commits once queued bytes plus in-progress bytes reach
	 * m_responseBufferSize. For example, with 8192 and a current buffer holding 5000 bytes, a
	 * further write of 3192 or more triggers the commit.
	 */
	void commitIfAble(){
		// let the response commit for itself if it hasn't
		if (! this.m_response.isCommitted() ){
			synchronized (_vFilledBuffers) {
				if(isSufficientDataAvailable() ){
					forceCommit();
				}
			}
		}
	}
	
	/**
	 * Order matters: the headers buffer goes to the head of the queue, then the partly filled
	 * write buffer is appended. The reader therefore sees headers, then earlier full buffers, then
	 * this tail. Clearing the write buffer makes the writer start a new one on its next write.
	 */
	private void forceCommit(){
		
		insertHeadersBuffer();
		releaseFilledBuffer(_receiverStream._currentWriteBuffer);
		_receiverStream._currentWriteBuffer = null;
		m_response.setCommitted();
		m_headersSent = true;
	}
	/**
	 * Serializes the headers into one pooled buffer and inserts it at index 0. The header bytes
	 * must fit in DEFAULT_BUFFER_SIZE, or arraycopy throws.
	 */
	private void insertHeadersBuffer()
	{		
		Buffer b = acquireEmptyBuffer();		
		ByteArrayOutputStream bArray =  new ByteArrayOutputStream();
		m_response.writeHeaders(bArray);
		byte[] header = bArray.toByteArray();
		
		System.arraycopy(header, 0, b._bytes, 0, header.length);
		b._nIdxNextFree = header.length;
		_vFilledBuffers.add(0,b);
		m_headersSent = true;
	
	}
	/**
	 * Sums the fill indices of the current write buffer and of every queued buffer. commitIfAble
	 * calls it while holding the queue lock.
	 */
	private boolean isSufficientDataAvailable(){
		int totSize =0;
		if(this._receiverStream._currentWriteBuffer != null){
			totSize += this._receiverStream._currentWriteBuffer._nIdxNextFree;
		}
		for (int i=0; i< this._vFilledBuffers.size(); i ++){
			Buffer b = (Buffer)this._vFilledBuffers.get(i);
			totSize += b._nIdxNextFree;
		}
		if(  totSize >= m_responseBufferSize){
			return true;			
		}
		else{
			return false;
		}
	}
	 /**
	  * Commits first if nothing was committed yet, so headers are queued even for an empty body.
	  * It then sets the end flag and wakes all waiting readers, which return -1 once the queue
	  * drains.
	  */
	 public void markEndOfReceiverStream()
     {
		synchronized (_vFilledBuffers)
		{ 
			//if nothing has been written yet then force a commit, under the queue's lock as in commitIfAble
			if(! this.m_response.isCommitted() ){
				forceCommit();
			}
			m_entireStreamRead = true;
			_vFilledBuffers.notifyAll();
		}
     }
   //   ==========================================================================================
	// END section above this point software related to the receiver side
	// ==========================================================================================
	public BufferedReceiverStream getOutputStream(){
		return _receiverStream;
	}

	// ==========================================================================================
	// START section, below this point software related to the reader side
	// ==========================================================================================	

	public int read() throws IOException
	{
	    byte[] b = new byte[1];
	    int read = read(b, 0, 1);
	    if(read == -1) {
	    	return read;
	    }
	    // Masking with 0xFF maps byte -1 to 255, so only end of stream yields -1.
	    return b[0] & 0xFF;
	}
	
	/**
	 * Copies from at most one buffer per call, so it may return fewer than len bytes even when
	 * more are queued. The buffer stays in _currentReadBuffer across calls until it is drained,
	 * then goes back to the pool. For example, len 100 with 30 unread bytes returns 30 and
	 * releases the buffer; the next call takes the next queued one.
	 */
	public int read(byte[] outBytes, int outOffset, int len) throws IOException
	{
        Buffer buff = null;
        int amountToMove;
        int retBytesReturned = 0;
       
        try
        {
            if (_currentReadBuffer == null)
            {
                _currentReadBuffer = acquireFilledBuffer();
            }
            
            buff = _currentReadBuffer;
            
            if (buff == null) //this means end of stream
            {
            	perfLastRead();
               return -1;
            }
            
            // _nIdxLastRead starts at -1, so a fresh buffer is read from index 0 and the remaining
            // count equals its fill index.
            int nIdxNextUnread = buff._nIdxLastRead + 1;
            int nRemainingInBuffer = buff._nIdxNextFree - nIdxNextUnread;
            
            //copy minimum of either request or buffer
            amountToMove = len;
            if (amountToMove > nRemainingInBuffer) amountToMove = nRemainingInBuffer;

            System.arraycopy(buff._bytes, nIdxNextUnread, outBytes, outOffset, amountToMove);

            retBytesReturned  = amountToMove;
            
            //update last byte read index
            buff._nIdxLastRead += amountToMove;
            
            //this tells if you've now finally read in entire buffer
            if (buff._nIdxLastRead + 1 >= buff._nIdxNextFree)
            {                
            	// Every valid byte has been consumed: the buffer returns to the empty pool, and
            	// the next call fetches a new one from the queue.
            	releaseEmptyBuffer(buff);
                _currentReadBuffer = null;
            }
        }
        catch (Exception ex) 
        {
            // Any failure, including an out-of-range copy, reaches the caller as
            // CCLRuntimeException rather than IOException.
            throw new CCLRuntimeException (ex, "reading multiple chars");
        }
        if (retBytesReturned==0){
        	perfLastRead();
        }
        // Logs the bytes delivered by this call, including a zero-length result.
        LogControl.getInstance().logResponseBufferRead( outBytes, outOffset, retBytesReturned );
		return retBytesReturned;
	}
	private void perfLastRead(){
		return;
		
	}
	/** 
	 * Input stream skip.
	 * This implementation will throw an exception.
	 */
	public long skip(long n)
	{
		throw new CCLRuntimeException("This method not yet supported for a BufferedInputOutputStream");
	}
	public int available()
	{
		// Always reports 0 regardless of queued data, so callers have to rely on read blocking.
		return 0;
	}
	public boolean markSupported()
	{
		return false;
	}
	/**
	 * Input stream mark.
	 * This implementation will throw an exception.
	 */
	public void mark(int readAheadLimit)
	{
		throw new CCLRuntimeException("This method not supported for this type of InputStream");
	}
	/**
	 * Stream reset.
	 * This implementation will throw an exception.
	 */
	public void reset()
	{
		throw new CCLRuntimeException("This method not supported for this type of InputStream");
	}
	/**
	 * Recycles a partly read buffer, then ends the writer side. If the writer had not yet ended,
	 * its current buffer is queued and the end flag is set.
	 */
	public void close() throws IOException
	{
		if (_currentReadBuffer != null)
		{
			releaseEmptyBuffer (_currentReadBuffer);
			_currentReadBuffer = null;
		}
		_receiverStream.close();
	}
	
	}
	// ==========================================================================================
	// END section above this point software related to the reader side
	// ==========================================================================================
