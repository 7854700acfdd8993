/*
 * One fixed-size chunk of response bytes. The writer fills it from index 0 up to _nIdxNextFree,
 * and the reader drains it starting at _nIdxLastRead + 1.
 */
package com.norbevia.dispatcherJSP.servlet;

class Buffer {
	private final BufferedIOResponseStream m_bufferedIOResponseStream;
	int _nBufferId =-1;
	int _nSequence =-1;
	/** next place in buffer to write to */
	int _nIdxNextFree = 0; 
	int _nIdxLastRead =-1; 
   	
   	byte[] _bytes;
   	
   	Buffer(BufferedIOResponseStream bufferedIOResponseStream)
   	{
   		super();
   		m_bufferedIOResponseStream = bufferedIOResponseStream;
   		_bytes = new byte[BufferedIOResponseStream.DEFAULT_BUFFER_SIZE];
   		_nBufferId = BufferedIOResponseStream.getNextBufferId();
   	}
   	
	/**
	 * Rewinds both indices so a pooled buffer reads as empty; old bytes stay in the array but lie
	 * outside the valid range.
	 */
	void reset(){
		_nIdxNextFree = 0;
		_nIdxLastRead =-1;
	}

   	public String toString() {
		String sRet =  "";
		
		StringBuffer sb = new StringBuffer();
		if (_nIdxNextFree == 0) {
			sb.append( "BUFFER EMPTY" );
		}
		else {
			sb.append( "BUFFER''" );
		}
		sRet = sb.toString();
		
   		return sRet;
   	}	
}
