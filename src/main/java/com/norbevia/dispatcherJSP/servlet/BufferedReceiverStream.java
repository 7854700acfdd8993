/*
 * Writer half of the buffered response pipe: bytes written here fill 64 KB buffers that are queued
 * on the owning BufferedIOResponseStream for its reader. After each bulk write it asks the owner
 * to commit once enough bytes are pending. flush and close push the partly filled buffer out, and
 * close sets the end flag that lets the reader see end of stream.
 */
package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferedReceiverStream extends OutputStream {
	private final BufferedIOResponseStream m_bufferedIOResponseStream;

	/**
	 * Partly filled buffer not yet visible to the reader; the owner's forceCommit also queues it
	 * and clears it.
	 */
	Buffer _currentWriteBuffer = null;
	
	/**
	 * When false, flush does nothing, and that includes the flush inside close.
	 */
	public boolean _bAllowFlushing = true;
	
	BufferedReceiverStream (BufferedIOResponseStream bufferedIOResponseStream)
	{
		super();
		m_bufferedIOResponseStream = bufferedIOResponseStream;
	}
	// ==========================================================================================
	// START section, below this point software related to the receiver side
	// ==========================================================================================	
	public void setResponseBufferSize(int responseBufferSize){

		m_bufferedIOResponseStream.setResponseBufferSize(responseBufferSize);
	}
	public void setAutoCommit(boolean autoComit){
		// ignored for now this is because we let the buffered stream manage the commit
	}

	public void write(byte[] inBytes) throws IOException
	{
		write(inBytes, 0, inBytes.length);
	}	
	/**
	 * Splits the input across buffers: each pass copies as much as fits, and a buffer that reaches
	 * exactly DEFAULT_BUFFER_SIZE is queued and replaced on the next pass. For example, 70000
	 * bytes into an empty stream fill and queue one 65536-byte buffer and leave 4464 bytes in a
	 * new current buffer.
	 */
	public void write(byte[] baInput, int nInputOffset, int nToBeWrittenCount) throws IOException
	{
		int nWrittenCount = 0;
		while (nWrittenCount < nToBeWrittenCount)
		{
			//check current buffer
			Buffer buff = _currentWriteBuffer;
			
			if (buff == null)
			{
				//there isn't one, create an empty one
				_currentWriteBuffer = m_bufferedIOResponseStream.acquireEmptyBuffer();
				buff = _currentWriteBuffer;
			}
			
            int nBytesLeftInBuffer = BufferedIOResponseStream.DEFAULT_BUFFER_SIZE - buff._nIdxNextFree;
            
            //we can write at most minimum of remaining bytes or buffer size
            int nBytesToWrite = (nToBeWrittenCount - nWrittenCount);
            if (nBytesToWrite > nBytesLeftInBuffer) nBytesToWrite = nBytesLeftInBuffer;

            //do the write
            System.arraycopy(baInput, nInputOffset, buff._bytes, buff._nIdxNextFree, nBytesToWrite);
            nWrittenCount += nBytesToWrite;
            nInputOffset += nBytesToWrite;
            buff._nIdxNextFree += nBytesToWrite;
            
            //this tells if you've now finally written to the entire buffer
            if (buff._nIdxNextFree == BufferedIOResponseStream.DEFAULT_BUFFER_SIZE)
            {
                m_bufferedIOResponseStream.releaseFilledBuffer(buff);
                _currentWriteBuffer = null;
            }
            
		}
		//buffer each time after you have written 
		m_bufferedIOResponseStream.commitIfAble(); // if there is enough data to commit then the buffer stream will do that.
	}
	
	/**
	 * Single-byte writes are rejected with CCLRuntimeException, so any wrapping writer has to use
	 * the array forms.
	 */
	public void write(int b) throws IOException {
		throw new CCLRuntimeException("Method not supported");
	}
	/**
	 * Discards all the buffers and resets all flags and states. Useful so long as you haven't already sent the data to the client yet...
	 */
	public void reset()
	{
		// Drops the reader's partial buffer, the in-progress buffer and every queued buffer,
		// returning all of them to the empty pool. A headers buffer already queued by a commit is
		// discarded too, while the committed state is left unchanged.
		Buffer buffRead = m_bufferedIOResponseStream._currentReadBuffer;
		m_bufferedIOResponseStream._currentReadBuffer = null;
		
		if (buffRead != null)
		{
			m_bufferedIOResponseStream.releaseEmptyBuffer(buffRead);
		}
		
		// Holding the queue lock keeps commitIfAble and the waiting reader from seeing the queue
		// partly cleared.
		synchronized (m_bufferedIOResponseStream._vFilledBuffers)
		{
			if (_currentWriteBuffer != null)
			{
				m_bufferedIOResponseStream.releaseEmptyBuffer(_currentWriteBuffer);
				_currentWriteBuffer = null;
			}
			Buffer buffFilled = null;
			
			while (!m_bufferedIOResponseStream._vFilledBuffers.isEmpty())
			{
				buffFilled = (Buffer) m_bufferedIOResponseStream._vFilledBuffers.removeFirst();
				m_bufferedIOResponseStream.releaseEmptyBuffer(buffFilled);
			}
		}
	}
	public void flush()
	{
		if (_bAllowFlushing)
		{
			//forces the current buffer out to the reader bit
			if (_currentWriteBuffer != null)
			{
				m_bufferedIOResponseStream.releaseFilledBuffer(_currentWriteBuffer);
				_currentWriteBuffer = null;
			}
		}
	}

	/** 
	 * Output stream close marks receiving of entire buffer stream
	 */
	public void close()
	{									
		// Runs its body once: a second close sees the end flag and does nothing. notify wakes a
		// single waiting reader.
		if(!m_bufferedIOResponseStream.m_entireStreamRead){
		// flush the final 			
			flush();
			synchronized (m_bufferedIOResponseStream._vFilledBuffers) {
				m_bufferedIOResponseStream.m_entireStreamRead = true;
			    m_bufferedIOResponseStream._vFilledBuffers.notify();
			}
			
		}
	}
	
	public String toString()
	{
		// Delegates to the owning stream's toString.
		return m_bufferedIOResponseStream.toString();	
	}

}
