/*
 * Exercises dynamic JSP compilation by acting as the host and as the application: pages are
 * written under a webapp directory, served by pid through DispatcherJSPDriver, and checked by the
 * body they return. startDriver first clears the work area, lays out the library jars that javac
 * needs, and writes the sources and page maps with old timestamps, then builds one driver that
 * every test shares. Later tests move file times forward to show that a page is rebuilt when it or
 * any file it includes, however deeply, is newer than its class. Translation and compile errors
 * are expected to surface as exceptions, because the application asks for failures to fault the
 * request.
 */
package com.norbevia.dispatcherJSP.jspc.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.dispatcherJSP.api.IApplication;
import com.norbevia.dispatcherJSP.api.IPageManager;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspPage;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dynamic JSPC (surefire execution dynamic-jspc, whose dispatcherJSP.properties names the webapp
 * laid out here): pages are translated by ALPJasper, compiled by javac and rebuilt on edits. The
 * test plays the host and its application, whose page map lists the pages.
 */
public class DynamicJspcTest implements IApplication
{
  /**
   * Everything the test creates lives under this directory, which startDriver deletes at the start
   * of each run.
   */
  private static final File ROOT = new File("target/dynamic-jspc");
  private static final File W = new File(ROOT, "webapps/W");
  /**
   * Sources are dated one hundred seconds in the past so that freshly built classes are newer, and
   * a later future date can then force a rebuild.
   */
  private static final long PAST = System.currentTimeMillis() - 100000;
  /**
   * One driver serves all tests and is never disposed, so compiled classes and their timestamps
   * carry over from one test to the next.
   */
  private static DispatcherJSPDriver s_driver;

  @BeforeClass
  public static void startDriver() throws Exception
  {
    if (ROOT.exists())
      try (Stream<Path> s = Files.walk(ROOT.toPath()))
      {
        // Paths are deleted in reverse order so that each directory's contents go before the
        // directory itself.
        s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    // javac's classpath: <W>/../.. + the jar settings, and WEB-INF/lib, where this library's jar
    // stands as a jar whose manifest points at target/classes.
    new File(ROOT, "lib").mkdirs();
    // Files.copy refuses to overwrite an existing target, which is one reason the work area is
    // cleared first.
    Files.copy(Paths.get(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()), new File(ROOT, "lib/servlet-api.jar").toPath());
    Files.copy(Paths.get(JspPage.class.getProtectionDomain().getCodeSource().getLocation().toURI()), new File(ROOT, "lib/jsp-api.jar").toPath());
    new File(W, "WEB-INF/lib").mkdirs();
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, new File("target/classes").toURI().toString());
    // The jar holds only a manifest whose Class-Path points at target/classes, so the compiler
    // sees this library's classes without a real jar being packaged.
    new JarOutputStream(new FileOutputStream(new File(W, "WEB-INF/lib/dispatcherJSP.jar")), mf).close();

    // hello includes inc/a.jspf relative to its own folder, and that file includes /pages/b.jspf
    // from the webapp root, making a two-level include chain.
    write("pages/hello.jsp", "<%@ page import=\"java.util.Date\" %><%! int m_n = 1; %>Hello <%= m_n %> <%@ include file=\"inc/a.jspf\" %>", PAST);
    write("pages/inc/a.jspf", "A1 <%@ include file=\"/pages/b.jspf\" %>", PAST);
    write("pages/b.jspf", "B1", PAST);
    // The text is written as UTF-8 bytes, matching the declared pageEncoding, so the umlauts and
    // euro sign survive translation.
    write("pages/enc.jsp", "<%@ page pageEncoding=\"UTF-8\" contentType=\"text/html; charset=UTF-8\" %>Gr\u00fc\u00dfe \u20ac", PAST);
    // The scriptlet opened on the second line is never closed.
    write("pages/unclosed.jsp", "one\n<% if (true) {\n", PAST);
    // The forward action sits on the third line, after the blank line.
    write("pages/action.jsp", "one\n\n<jsp:forward page=\"hello.jsp\"/>", PAST);
    // This compiles only if a String can be assigned to an int, so javac rejects it.
    write("pages/javaerr.jsp", "<% int n = \"text\"; %>", PAST);
    write("top.jsp", "Top <%= 1 + 1 %>", PAST);
    write("pagemap/master.xml", "<masterPageMap><pageMaps><pageMap relativePath=\"pages.xml\"/></pageMaps></masterPageMap>", PAST);
    write("pagemap/pages.xml", "<pageMap name=\"jspc\"><pages><page id='hello' view='/pages/hello.jsp'/><page id='enc' view='/pages/enc.jsp'/>"
        + "<page id='unclosed' view='/pages/unclosed.jsp'/><page id='action' view='/pages/action.jsp'/>"
        + "<page id='javaerr' view='/pages/javaerr.jsp'/><page id='top' view='/top.jsp'/></pages></pageMap>", PAST);
    // The test class itself acts as the application, so its IApplication methods at the end decide
    // the page map path and the error behaviour.
    s_driver = DispatcherJSPDriver.getNewDispatcherDriver(new DynamicJspcTest(), "localhost", 80, W.getAbsolutePath(), "test", "test");
  }

  /**
   * Serves pid as the host does and returns the body of the reply, read as UTF-8.
   */
  private static String serve(String sPid) throws Exception
  {
    MessageContext mc = new MessageContext();
    BIBusEnvelope env = new BIBusEnvelope();
    Element field = env.getFormFieldVars().addElement("field");
    field.addElement("name").setText("pid");
    field.addElement("value").setText(sPid);
    mc.setProperty("request.envelope", env);
    mc.setProperty("request.headers", new InternetHeaders());
    mc.setProperty("response.envelope", new BIBusEnvelope());
    s_driver.service(mc);
    assertEquals("200", mc.getProperty("response.status_code"));
    InputStream in = (InputStream) ((Iterator) mc.getProperty("response.attachments")).next();
    // Decoding as UTF-8 is what lets the encoding test compare the non-ASCII text.
    String sReply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    return sReply.substring(sReply.indexOf("\r\n\r\n") + 4);
  }

  private static void write(String sPath, String sText, long nModified) throws Exception
  {
    File f = new File(W, sPath);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
    // Each write sets its own modification time, which is what the rebuild checks compare against
    // the class file.
    f.setLastModified(nModified);
  }

  @Test
  public void pageIsCompiledOnFirstUseAndRebuiltWhenItOrAnIncludeChanges() throws Exception
  {
    assertEquals("Hello 1 A1 B1", serve("hello"));
    // The class is placed under a folder matching the page's folder, so pages/hello.jsp becomes
    // pages/hello_jsp.class.
    File fClass = new File(W, "_3_jspc_classes/pages/hello_jsp.class");
    long nBuilt = fClass.lastModified();
    assertEquals("Hello 1 A1 B1", serve("hello"));
    // An unchanged class timestamp shows that the second request reused the build.
    assertEquals(nBuilt, fClass.lastModified());

    // A time one hundred seconds ahead is newer than any class built during the run.
    long nFuture = System.currentTimeMillis() + 100000;
    write("pages/hello.jsp", "<%! int m_n = 2; %>Hello <%= m_n %> <%@ include file=\"inc/a.jspf\" %>", nFuture);
    assertEquals("Hello 2 A1 B1", serve("hello"));

    // only the nested include is newer than the class now
    new File(W, "pages/hello.jsp").setLastModified(PAST);
    // Only the nested include is dated in the future now, so the B2 in the output proves that the
    // whole include chain is checked.
    write("pages/b.jspf", "B2", nFuture);
    assertEquals("Hello 2 A1 B2", serve("hello"));
  }

  @Test
  public void pageAtTheSourceRootIsBuiltWithoutAPackage() throws Exception
  {
    // The expression 1 + 1 evaluates to 2 in the compiled page.
    assertEquals("Top 2", serve("top"));
  }

  @Test
  public void pageIsReadInItsEncodingAndServedInItsContentType() throws Exception
  {
    assertEquals("Gr\u00fc\u00dfe \u20ac", serve("enc"));
  }

  @Test
  public void jspSyntaxErrorsNameTheFileAndLine() throws Exception
  {
    // Each expected message names the source file, the line within it, and the construct that
    // failed.
    assertFails("unclosed", "unclosed.jsp, line 2: unclosed '<%'");
    assertFails("action", "action.jsp, line 3: unsupported action '<jsp:'");
  }

  @Test
  public void javaErrorInAScriptletFailsWithTheCompilerText() throws Exception
  {
    // The failure should carry the generated Java file's name and javac's own diagnostic text.
    assertFails("javaerr", "javaerr_jsp.java:", "incompatible types");
  }

  private static void assertFails(String sPid, String... vExpected) throws Exception
  {
    try
    {
      serve(sPid);
      fail("pid " + sPid + " was served");
    }
    catch (RuntimeException ex)
    {
      StringBuilder sb = new StringBuilder();
      // The expected text may sit in any nested cause, so the messages of the whole chain are
      // joined before searching.
      for (Throwable th = ex; th != null; th = th.getCause())
        sb.append(th.getMessage()).append('\n');
      for (String sExpected : vExpected)
        assertTrue(sb.toString(), sb.indexOf(sExpected) > -1);
    }
  }

  public void initialize(IPageManager pageManager) {}
  public boolean isInitialized() { return false; }
  public String getPageMapPath() { return new File(W, "pagemap/master.xml").getAbsolutePath(); }
  public void startRequest(HttpServletRequest request) {}
  public boolean processRequest(HttpServletRequest request, HttpServletResponse response) { return true; }
  public void endRequest(HttpServletRequest request) {}
  /**
   * CAUSE_FAULT makes every page failure leave service as an exception, which assertFails depends
   * on.
   */
  public int prepareForErrorPage(String pid, Throwable t, HttpServletRequest request, HttpServletResponse response) { return ERROR_BEHAVIOUR_CAUSE_FAULT; }
  /**
   * There is no error pid, since failures are never routed to an error page here.
   */
  public String getErrorPageID(HttpServletRequest request) { return null; }
  public void close() {}
}
