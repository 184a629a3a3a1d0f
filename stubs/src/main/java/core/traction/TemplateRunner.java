// Stand-in for the host server's SDK: the host's part, which reads a template, creates its tags, evaluates them and prints the page.
package core.traction;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.AbstractJournalImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import tsi.sdk.JournalRequest_;

/** {@code TemplateRunner page.xml [host.properties] [--debug]}: prints the page, or one error line and exits 1. */
public final class TemplateRunner {

    /** A template that cannot be read: the message names the file and line. */
    public static final class TemplateException extends Exception {
        private static final long serialVersionUID = 1L;

        public TemplateException(String message) {
            super(message);
        }
    }

    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStream in = TemplateRunner.class.getResourceAsStream("tags.properties")) {
            REGISTRY.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private TemplateRunner() {
    }

    public static void main(String[] args) throws IOException {
        String page = null;
        String propertiesFile = null;
        boolean debug = false;
        for (String arg : args) {
            if (arg.equals("--debug")) {
                debug = true;
            } else if (page == null) {
                page = arg;
            } else {
                propertiesFile = arg;
            }
        }
        if (page == null) {
            System.err.println("usage: TemplateRunner page.xml [host.properties] [--debug]");
            System.exit(2);
        }
        Properties host = new Properties();
        if (propertiesFile != null) {
            try (Reader in = Files.newBufferedReader(Path.of(propertiesFile))) {
                host.load(in);
            }
        }
        Debug.setEnabled(debug);
        try {
            System.out.print(render(page, Files.readString(Path.of(page)), host));
            System.out.flush();
        } catch (TemplateException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (RuntimeException e) {
            System.err.println(page + ": error: " + e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage()));
            System.exit(1);
        }
        if (debug) {
            Meter.all().forEach(Debug.log::println);
        }
    }

    /** Evaluates the template with the host's properties (see the README) and returns the page. */
    public static String render(String filename, String xml, Properties host) throws TemplateException, IOException {
        Map<String, String> map = new LinkedHashMap<>();
        host.stringPropertyNames().forEach(name -> map.put(name, host.getProperty(name)));
        GetProperty props = new MapPropertyStore("host", map);
        Tag root = parse(filename, xml, new Configuration("host", props));

        AbstractJournalImpl<Entry> journal = new AbstractJournalImpl<>(props.getNamespace("journal.jdbc"), props.getNamespace("project.default"));
        Engine.journal = journal;
        Context context = new Context(
            new TractionRequest(props.getNamespace("request.header").getLocals(), props.getNamespace("request.cookie").getLocals(),
                props.getProperty("request.remoteaddr"), props.getProperty("request.remotehost")),
            new CTractionUrl(props.getNamespace("url")), new SdkFactory(props.getNamespace("project")), journal);
        Scope scope = new Scope(context);
        scope.setCurrentJournalRequest(
            new JournalRequest_(context, new CJournalRequest.RendererSet(props.getNamespace("renderer"))).apply(context.getUrl()));
        props.getNamespace("var").getLocals().forEach(scope::setVariable);

        String zone = props.getProperty("request.timezone");
        TimeZone oldZone = ThreadLocalData.setTimeZone(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        StringWriter page = new StringWriter();
        try (Resource current = context.changeScope(scope); PrintWriter out = new PrintWriter(page)) {
            root.eval(scope, out);
        } finally {
            ThreadLocalData.setTimeZone(oldZone);
        }
        return page.toString();
    }

    private static Tag parse(String filename, String xml, Configuration config) throws TemplateException, IOException {
        TemplateHandler handler = new TemplateHandler(filename, config);
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        } catch (SAXParseException e) {
            throw new TemplateException(filename + ":" + e.getLineNumber() + ": " + e.getMessage());
        } catch (SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new TemplateException(filename + ": " + e.getMessage());
        }
        return handler.root;
    }

    /** Builds the tags: attributes through addAttribute, each finished child through addChild, text (not blank) as text nodes. */
    private static final class TemplateHandler extends DefaultHandler {
        private final String filename;
        private final Configuration config;
        private final Deque<Tag> open = new ArrayDeque<>();
        private final StringBuilder text = new StringBuilder();
        private Locator locator;
        private Tag root;

        private TemplateHandler(String filename, Configuration config) {
            this.filename = filename;
            this.config = config;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            flushText();
            Tag tag = createTag(name);
            for (int i = 0; i < attributes.getLength(); i++) {
                tag.addAttribute(new Attribute(attributes.getQName(i), attributes.getValue(i)));
            }
            tag.setFilename(filename);
            tag.setLineNumber(locator.getLineNumber());
            open.push(tag);
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            flushText();
            Tag tag = open.pop();
            if (open.isEmpty()) {
                root = tag;
            } else {
                open.peek().addChild(tag);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        private void flushText() {
            if (!text.toString().isBlank() && !open.isEmpty()) {
                // The template's indentation is not printed: a line break ends printed text.
                String content = text.toString().replaceFirst("^\\s*\\n\\s*", "").replaceFirst("\\s*\\n\\s*$", "\n");
                open.peek().addChild((scope, out) -> out.print(scope.evaluate(content)));
            }
            text.setLength(0);
        }

        private Tag createTag(String name) throws SAXException {
            String className = REGISTRY.getProperty(name);
            if (className == null) {
                throw new SAXParseException("unknown element <" + name + ">", locator);
            }
            try {
                Class<? extends Tag> type = Class.forName(className).asSubclass(Tag.class);
                try {
                    return type.getConstructor(Configuration.class).newInstance(config.withNewName(name));
                } catch (NoSuchMethodException e) {
                    Tag tag = type.getConstructor().newInstance();
                    tag.setConfiguration(config.withNewName(name));
                    return tag;
                }
            } catch (ReflectiveOperationException e) {
                throw new SAXParseException("cannot create <" + name + ">: " + e, locator);
            }
        }
    }
}
