/*
 * Tests the page map manager against real files in a temporary folder: a master map names two page
 * maps by relative path, and the manager must find pages from both by pid, return their custom
 * data and views, and report malformed maps with specific messages. load writes the three files
 * and initializes a PageMapObjectManager with a standalone servlet config and context rooted at
 * the folder, and failure runs load expecting an error and collects the whole cause chain for
 * matching. The remaining tests cover PageMap's boolean parsing and the command-line checks of
 * PageMap and BaseXMLDocument.
 */
package com.norbevia.dispatcherJSP.pagemap.manager;

import static org.junit.Assert.*;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.IPageInfo;
import com.norbevia.dispatcherJSP.servlet.StandaloneServletConfig;
import com.norbevia.dispatcherJSP.servlet.StandaloneServletContext;
import com.norbevia.dispatcherJSP.util.BaseXMLDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageMapsTest
{
    /**
     * The master map lists a.xml and b.xml, which load writes next to it, so the relative paths
     * resolve inside the temporary folder.
     */
    private static final String MASTER = "<master><pageMaps><pageMap relativePath='a.xml'/>"
        + "<pageMap relativePath='b.xml'/></pageMaps></master>";
    /**
     * Map a uses the view attribute form and attaches custom data.
     */
    private static final String MAP_A = "<pageMap name='a'><pages><page id='home' view='/pages/home.jsp'>"
        + "<custom><color>red</color></custom></page></pages></pageMap>";
    /**
     * Map b uses the nested view tag with a class attribute and has no custom data.
     */
    private static final String MAP_B = "<pageMap name='b'><pages><page id='list'>"
        + "<view class='/pages/list.jsp'/></page></pages></pageMap>";

    /**
     * Each test gets a fresh folder under target, removed after the test.
     */
    @Rule
    public TemporaryFolder m_folder = TemporaryFolder.builder().parentFolder(new File("target")).build();

    private String write(String sName, String sXml) throws Exception
    {
        File file = new File(m_folder.getRoot(), sName);
        Files.write(file.toPath(), sXml.getBytes("UTF-8"));
        return file.getPath();
    }

    /** Writes the master map and two page maps, then starts a manager the way DispatcherJSP does. */
    private PageMapObjectManager load(String sMaster, String sMapA, String sMapB) throws Exception
    {
        write("a.xml", sMapA);
        write("b.xml", sMapB);
        String sMasterPath = write("master.xml", sMaster);
        String sBasePath = m_folder.getRoot().getPath();
        StandaloneServletConfig config = new StandaloneServletConfig("test");
        StandaloneServletContext context = new StandaloneServletContext(sBasePath, "info", "ctx", config);
        config.setServletContext(context);
        PageMapObjectManager manager = new PageMapObjectManager();
        // The manager is given the master map's full path and the folder as base path, the same
        // folder the context is rooted at.
        manager.initialize(sMasterPath, false, config, context, sBasePath);
        return manager;
    }

    /** Loads the maps, expecting failure, and gives the messages of the whole cause chain. */
    private String failure(String sMaster, String sMapA, String sMapB) throws Exception
    {
        try
        {
            load(sMaster, sMapA, sMapB);
        }
        catch (CCLRuntimeException e)
        {
            StringBuilder sb = new StringBuilder();
            for (Throwable th = e; th != null; th = th.getCause())
                sb.append(th.getMessage()).append('\n');
            return sb.toString();
        }
        // fail throws, so the return below it is never reached and exists only to satisfy the
        // compiler.
        fail("loading the page maps should fail");
        return null;
    }

    @Test
    public void masterPageMapFindsPagesOfBothMapsByPid() throws Exception
    {
        PageMapObjectManager manager = load(MASTER, MAP_A, MAP_B);

        assertTrue(manager.exists("home"));
        assertTrue(manager.exists("list"));
        IPageInfo info = manager.getPageInfo("home");
        assertEquals("home", info.getPID());
        assertEquals("red", info.getCustomData().elementText("color"));
        // A page with no custom element yields null custom data.
        assertNull(manager.getPageInfo("list").getCustomData());
        // A view is returned for a page declared with the nested view tag.
        assertNotNull(manager.getView(null, "list"));
    }

    @Test
    public void unknownPidIsReportedByTheViewManager() throws Exception
    {
        PageMapObjectManager manager = load(MASTER, MAP_A, MAP_B);

        assertFalse(manager.exists("nope"));
        try
        {
            manager.getView(null, "nope");
            fail("an unknown pid should fail");
        }
        catch (CCLRuntimeException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("'nope', could not be found"));
        }
    }

    @Test
    public void pageMapErrorsAreReported() throws Exception
    {
        // Renaming map a's copy to 'b' makes both maps define home, and defining the same pid
        // twice is rejected.
        assertTrue(failure(MASTER, MAP_A, MAP_A.replace("'a'", "'b'"))
            .contains("Attempting to define page (home)"));
        // Giving list both a view attribute and a view tag is rejected.
        assertTrue(failure(MASTER, MAP_A, MAP_B.replace("<page id='list'", "<page id='list' view='x.jsp'"))
            .contains("The 'view' attribute cannot be specified if a 'view' tag is also specified."));
        // Removing the id attribute leaves a page without an id.
        assertTrue(failure(MASTER, MAP_A, MAP_B.replace(" id='list'", ""))
            .contains("The <page> tag is missing the 'id' attribute."));
        // A master map with no pageMaps element is rejected.
        assertTrue(failure("<master/>", MAP_A, MAP_B)
            .contains("is missing the <pageMaps> tag."));
        // A page map without a name attribute is rejected.
        assertTrue(failure(MASTER, MAP_A, MAP_B.replace(" name='b'", ""))
            .contains("The <pageMap> tag has a missing or invalid (name) attribute"));
    }

    @Test
    public void parseBooleanStringAcceptsYesAndNoSpellings()
    {
        // Matching ignores case and accepts one-letter forms. The second argument decides invalid
        // input: true turns "maybe" into NO, false makes it throw, and null gives NOT_SET either
        // way.
        assertEquals(PageMap.VALUE_YES, PageMap.parseBooleanString("YES", false));
        assertEquals(PageMap.VALUE_YES, PageMap.parseBooleanString("y", true));
        assertEquals(PageMap.VALUE_NO, PageMap.parseBooleanString("No", false));
        assertEquals(PageMap.VALUE_NO, PageMap.parseBooleanString("maybe", true));
        assertEquals(PageMap.VALUE_NOT_SET, PageMap.parseBooleanString(null, false));
        try
        {
            PageMap.parseBooleanString("maybe", false);
            fail("an invalid string without the default should fail");
        }
        catch (CCLRuntimeException e)
        {
            assertTrue(e.getMessage().contains("'maybe'"));
        }
    }

    @Test
    public void commandLineChecksOfAPageMapFile() throws Exception
    {
        String sGood = write("good.xml", MAP_A);
        // A valid file passes the check without throwing.
        PageMap.main(new String[] { sGood });
        try
        {
            PageMap.main(new String[] { write("bad.xml", "<pages/>") });
            fail("a root other than <pageMap> should fail");
        }
        catch (CCLRuntimeException e)
        {
            assertTrue(e.getMessage().contains("The <pageMap> tag is missing"));
        }

        // Standard output is swapped for a buffer while the document is printed and restored in
        // finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try
        {
            BaseXMLDocument.main(new String[] { sGood });
        }
        finally
        {
            System.setOut(out);
        }
        // The printed form starts with the root element's name followed by " is " and then the
        // element as XML.
        assertTrue(bytes.toString(), bytes.toString().matches("(?s)pages  is .*<pages .*"));
    }
}
