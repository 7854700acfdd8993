/*
 * HttpServletResponse for running JSPs outside a container. The body goes to one output stream,
 * in practice the BufferedReceiverStream of a BufferedIOResponseStream, which asks this response
 * for its header block when it commits. The dispatching thread waits in waitForCommit until the
 * worker thread commits, then reads the status. Cookies the page adds are kept for the driver.
 * Members a container alone can serve throw UnsupportedOperationException.
 */
package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.util.DateUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class StandaloneHttpServletResponse implements HttpServletResponse
{
    private static final String DEFAULT_CONTENT_TYPE = "text/html";
    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    private StandaloneHttpServletRequest m_request = null;
    private OutputStream m_stream = null;
    private int m_nStatus = SC_OK;
    private String m_sContentType = null;
    private String m_sCharacterEncoding = null;
    private Locale m_locale = Locale.getDefault();
    private int m_nBufferSize = 8192;
    private PrintWriter m_writer = null;
    private ServletOutputStream m_outputStream = null;
    private ArrayList m_cookies = new ArrayList();
    /**
     * Header name as first set to the list of its values; names match without regard to case.
     */
    private LinkedHashMap m_headers = new LinkedHashMap();
    private volatile boolean m_bCommitted = false;
    private final Object m_commitLock = new Object();

    /**
     * The stream may be null here and set later with setStream, before anything is written.
     */
    public StandaloneHttpServletResponse(StandaloneHttpServletRequest request, OutputStream stream)
    {
        m_request = request;
        m_stream = stream;
    }

    public void setStream(OutputStream stream)
    {
        m_stream = stream;
    }

    public OutputStream getStream()
    {
        return m_stream;
    }

    // ------------------------------------------------------------------------------------------
    // Status
    // ------------------------------------------------------------------------------------------

    public void setStatus(int sc)
    {
        m_nStatus = sc;
    }

    public void setStatus(int sc, String sm)
    {
        m_nStatus = sc;
    }

    public int getStatus()
    {
        return m_nStatus;
    }

    public void sendError(int sc)
    {
        m_nStatus = sc;
    }

    public void sendError(int sc, String msg)
    {
        m_nStatus = sc;
    }

    public void sendRedirect(String location)
    {
        m_nStatus = SC_MOVED_TEMPORARILY;
        setHeader( "Location", location );
    }

    // ------------------------------------------------------------------------------------------
    // Headers, content type, encoding and locale
    // ------------------------------------------------------------------------------------------

    private String findHeaderName(String name)
    {
        Iterator names = m_headers.keySet().iterator();
        while( names.hasNext() )
        {
            String sName = (String) names.next();
            if( sName.equalsIgnoreCase( name ) )
                return sName;
        }
        return null;
    }

    public void setHeader(String name, String value)
    {
        String sName = findHeaderName( name );
        if( sName != null )
            m_headers.remove( sName );
        addHeader( name, value );
    }

    public void addHeader(String name, String value)
    {
        String sName = findHeaderName( name );
        if( sName == null )
        {
            sName = name;
            m_headers.put( sName, new ArrayList() );
        }
        ((ArrayList) m_headers.get( sName )).add( value );
    }

    public boolean containsHeader(String name)
    {
        return findHeaderName( name ) != null;
    }

    public void setIntHeader(String name, int value)
    {
        setHeader( name, Integer.toString( value ) );
    }

    public void addIntHeader(String name, int value)
    {
        addHeader( name, Integer.toString( value ) );
    }

    public void setDateHeader(String name, long date)
    {
        setHeader( name, formatDate( date ) );
    }

    public void addDateHeader(String name, long date)
    {
        addHeader( name, formatDate( date ) );
    }

    private static String formatDate(long date)
    {
        synchronized( DateUtils.rfc1123Format )
        {
            return DateUtils.rfc1123Format.format( new Date( date ) );
        }
    }

    public void setContentLength(int len)
    {
        setIntHeader( "Content-Length", len );
    }

    /**
     * A charset named in the type becomes the character encoding.
     */
    public void setContentType(String type)
    {
        m_sContentType = type;
        int nIdx = type == null ? -1 : type.toLowerCase( Locale.ENGLISH ).indexOf( "charset=" );
        if( nIdx >= 0 )
        {
            m_sCharacterEncoding = type.substring( nIdx + "charset=".length() ).trim();
            m_sContentType = type.substring( 0, nIdx ).trim();
            if( m_sContentType.endsWith( ";" ) )
                m_sContentType = m_sContentType.substring( 0, m_sContentType.length() - 1 ).trim();
        }
    }

    /**
     * text/html unless set, with the character encoding as its charset.
     */
    public String getContentType()
    {
        return (m_sContentType != null ? m_sContentType : DEFAULT_CONTENT_TYPE) + "; charset=" + getCharacterEncoding();
    }

    public void setCharacterEncoding(String charset)
    {
        m_sCharacterEncoding = charset;
    }

    /**
     * ISO-8859-1 unless set, as the servlet API has it.
     */
    public String getCharacterEncoding()
    {
        return m_sCharacterEncoding != null ? m_sCharacterEncoding : DEFAULT_ENCODING;
    }

    public void setLocale(Locale locale)
    {
        m_locale = locale;
    }

    public Locale getLocale()
    {
        return m_locale;
    }

    /**
     * Writes the header block: Content-Type first, then one "Name: value" line for each value of
     * each header, then a blank line.
     */
    public void writeHeaders(OutputStream out)
    {
        StringBuffer sb = new StringBuffer( 256 );
        sb.append( "Content-Type: " ).append( getContentType() ).append( "\r\n" );
        Iterator names = m_headers.keySet().iterator();
        while( names.hasNext() )
        {
            String sName = (String) names.next();
            Iterator values = ((ArrayList) m_headers.get( sName )).iterator();
            while( values.hasNext() )
            {
                sb.append( sName ).append( ": " ).append( values.next() ).append( "\r\n" );
            }
        }
        sb.append( "\r\n" );
        try
        {
            out.write( sb.toString().getBytes( DEFAULT_ENCODING ) );
        }
        catch( IOException ioe )
        {
            throw new CCLRuntimeException( ioe, "writing the response headers" );
        }
    }

    // ------------------------------------------------------------------------------------------
    // Cookies
    // ------------------------------------------------------------------------------------------

    public void addCookie(Cookie cookie)
    {
        synchronized( m_cookies )
        {
            m_cookies.add( cookie );
        }
    }

    /**
     * The cookies the page added, in order; the driver hands them to the bus.
     */
    public Cookie[] getCookies()
    {
        synchronized( m_cookies )
        {
            return (Cookie[]) m_cookies.toArray( new Cookie[m_cookies.size()] );
        }
    }

    /**
     * There are no sessions outside a container, so URLs are left as they are.
     */
    public String encodeURL(String url)
    {
        return url;
    }

    public String encodeRedirectURL(String url)
    {
        return url;
    }

    public String encodeUrl(String url)
    {
        return url;
    }

    public String encodeRedirectUrl(String url)
    {
        return url;
    }

    // ------------------------------------------------------------------------------------------
    // Body
    // ------------------------------------------------------------------------------------------

    /**
     * One writer over the stream, in the character encoding that holds when it is first asked
     * for.
     */
    public PrintWriter getWriter() throws IOException
    {
        if( m_writer == null )
        {
            m_writer = new PrintWriter( new OutputStreamWriter( getOutputStream(), getCharacterEncoding() ) );
        }
        return m_writer;
    }

    /**
     * Flushes the current writer and lets the next getWriter create a fresh one.
     */
    public void reseatWriter()
    {
        if( m_writer != null )
            m_writer.flush();
        m_writer = null;
    }

    /**
     * BufferedReceiverStream refuses single-byte writes, so single bytes go on as arrays.
     */
    public ServletOutputStream getOutputStream()
    {
        if( m_outputStream == null )
        {
            m_outputStream = new ServletOutputStream()
            {
                public void write(int b) throws IOException
                {
                    m_stream.write( new byte[] { (byte) b }, 0, 1 );
                }

                public void write(byte[] b, int off, int len) throws IOException
                {
                    m_stream.write( b, off, len );
                }

                public void flush() throws IOException
                {
                    m_stream.flush();
                }
            };
        }
        return m_outputStream;
    }

    /**
     * The number of pending bytes at which the BufferedReceiverStream commits.
     */
    public void setBufferSize(int size)
    {
        m_nBufferSize = size;
        if( m_stream instanceof BufferedReceiverStream )
            ((BufferedReceiverStream) m_stream).setResponseBufferSize( size );
    }

    public int getBufferSize()
    {
        return m_nBufferSize;
    }

    /**
     * Flushes what was written and commits now; the BufferedReceiverStream queues the header block
     * ahead of the body when it commits.
     */
    public void commitResponse() throws IOException
    {
        if( m_writer != null )
            m_writer.flush();
        if( !m_bCommitted && m_stream instanceof BufferedReceiverStream )
        {
            // With a commit size of 0, the empty write makes the stream commit what is pending.
            ((BufferedReceiverStream) m_stream).setResponseBufferSize( 0 );
            m_stream.write( new byte[0] );
        }
        m_stream.flush();
        setCommitted();
    }

    public void flushBuffer() throws IOException
    {
        commitResponse();
    }

    /**
     * Discards what was written and not yet committed.
     */
    public void resetBuffer()
    {
        if( m_bCommitted )
            throw new IllegalStateException("The response has already been committed");
        if( m_writer != null )
            m_writer.flush();
        if( m_stream instanceof BufferedReceiverStream )
            ((BufferedReceiverStream) m_stream).reset();
    }

    /**
     * Flushes the writer and closes the stream, so that the reader gets every byte and then the
     * end of the stream.
     */
    public void finishResponse() throws IOException
    {
        if( m_writer != null )
            m_writer.flush();
        if( m_stream != null )
            m_stream.close();
    }

    public boolean isCommitted()
    {
        return m_bCommitted;
    }

    /**
     * Marks the response committed and wakes the threads waiting in waitForCommit.
     */
    public void setCommitted()
    {
        synchronized( m_commitLock )
        {
            m_bCommitted = true;
            m_commitLock.notifyAll();
        }
    }

    /**
     * Waits until the response commits or nMillis have passed (0 waits without limit).
     * @return whether the response has committed
     */
    public boolean waitForCommit(long nMillis) throws InterruptedException
    {
        long nDeadline = System.currentTimeMillis() + nMillis;
        synchronized( m_commitLock )
        {
            while( !m_bCommitted )
            {
                long nWait = 0;
                if( nMillis > 0 )
                {
                    nWait = nDeadline - System.currentTimeMillis();
                    if( nWait <= 0 )
                        break;
                }
                m_commitLock.wait( nWait );
            }
            return m_bCommitted;
        }
    }

    public void reset()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletResponse");
    }
}
