/*
 * Rewrites a DASH manifest file so that only chosen tracks remain, writing the result to a
 * separate output path and then deleting the input. Each packed int given to the constructor is
 * unpacked by LogUtil into a period, adaptation set and representation id. run parses the input
 * with DOM, then prunes three levels in turn: Periods whose id no kept track names, AdaptationSets
 * in kept periods whose id no kept track names, and Representations whose full triple is not kept.
 * The pruned document is serialised with a default Transformer, and every failure reaches the
 * caller as IOException.
 */
package app.download;

import app.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

// Filters a downloaded mpd down to the given periods, adaptation sets and representations

public final class MpdFilter {

    /**
     * Identity of one representation as the triple of its period, adaptation set and
     * representation ids; compared only through equals in a linear scan, never used as a hash key.
     */
    private static class TrackKey {
        final int periodId;
        final int adaptationSetId;
        final int representationId;

        TrackKey(int periodId, int adaptationSetId, int representationId) {
            this.periodId = periodId;
            this.adaptationSetId = adaptationSetId;
            this.representationId = representationId;
        }

        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (!(other instanceof TrackKey)) {
                return false;
            }
            TrackKey other2 = (TrackKey) other;
            return other2.periodId == periodId && other2.adaptationSetId == adaptationSetId
                && other2.representationId == representationId;
        }

        /**
         * Used only in log output, e.g. period 0, set 1, representation 2 prints as [0,1,2].
         */
        public String toString() {
            return String.format(Locale.US,"[%d,%d,%d]", periodId, adaptationSetId, representationId);
        }
    }

    private final String inputPath;
    private final String outputPath;
    /**
     * Unpacked once in the constructor and read by every filter level.
     */
    private final TrackKey[] keepTracks;

    public MpdFilter(String inputPath, String outputPath, int[] keeps) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        keepTracks = new TrackKey[keeps.length];
        for (int i = 0; i < keeps.length; i++) {
            int packed = keeps[i];
            int period = LogUtil.periodOf(packed);
            int adapSet = LogUtil.adaptationSetOf(packed);
            int represt = LogUtil.representationOf(packed);
            keepTracks[i] = new TrackKey(period, adapSet, represt);
        }
    }

    /**
     * Warnings and recoverable errors are only logged so parsing continues; fatal errors are
     * rethrown and end the parse.
     */
    private ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public void warning(SAXParseException exception) {
            LogUtil.warn("MEditor", "warning");
            exception.printStackTrace();
        }
        @Override
        public void error(SAXParseException exception) {
            LogUtil.warn("MEditor", "error");
            exception.printStackTrace();
        }
        @Override
        public void fatalError(SAXParseException exception) throws SAXParseException {
            LogUtil.warn("MEditor", "fatalError");
            exception.printStackTrace();
            throw exception;
        }
    };

    private Document filterDocument(InputStream inputStream, TrackKey[] keepTracks)
        throws IOException, ParserConfigurationException, SAXException {
        LogUtil.info("MEditor", "keep " + Arrays.toString(keepTracks));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(errorHandler);
        // external entities resolve to nothing
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc = builder.parse(inputStream);
        // The top-level node listing is only logged.
        NodeList nodes = doc.getChildNodes();
        LogUtil.info("MEditor", nodes.getLength() + " nodes for doc " + doc.getNodeName());
        for (int i = 0; i < nodes.getLength(); ++i) {
            LogUtil.info("MEditor", i + ": " + nodes.item(i).getNodeName());
        }
        NodeList periods = doc.getElementsByTagName("Period");
        LogUtil.info("MEditor", periods.getLength() + " periods");
        // A manifest without any Period is rejected rather than written out empty.
        if (periods.getLength() < 1) {
            throw new IOException("no Period");
        }
        // Periods are matched by id alone at this level; set and representation ids are checked
        // further down.
        Set<Integer> keeps = new HashSet<Integer>();
        for (TrackKey keep: keepTracks) {
            keeps.add(keep.periodId);
        }
        // Backwards here and below: the DOM lists are live, so a removal shifts the nodes after it.
        for (int pIdx = periods.getLength() - 1; pIdx >= 0; --pIdx) {
            Element node = (Element) periods.item(pIdx);
            // Ids must be decimal integers; a missing or non-numeric id throws
            // NumberFormatException, which run wraps in IOException.
            int id = Integer.parseInt(node.getAttribute("id"));
            if (keeps.contains(id)) {
                filterPeriod(id, node, keepTracks);
            } else {
                LogUtil.info("MEditor", "deleting Period " + id);
                node.getParentNode().removeChild(node);
            }
        }
        return doc;
    }

    private void filterPeriod(int id, Node pNode, TrackKey[] keepTracks) throws IOException {
        NodeList content = pNode.getChildNodes();
        // Child nodes include whitespace text nodes, so this check rejects only a Period with no
        // children at all.
        if (content.getLength() < 1) {
            throw new IOException("empty Period " + id);
        }
        // Kept adaptation set ids are collected across all kept tracks, not only those of this
        // period; the representations inside are then filtered by the full triple.
        Set<Integer> keeps = new HashSet<Integer>();
        for (TrackKey keep: keepTracks) {
            keeps.add(keep.adaptationSetId);
        }
        for (int idx = content.getLength() - 1; idx >= 0; --idx) {
            Node node = content.item(idx);
            // Other children, including whitespace text and non-AdaptationSet elements, are left
            // in place and only logged.
            if (!node.getNodeName().equals("AdaptationSet")) {
                LogUtil.warn("MEditor", "unexpected node " + node.getNodeName() + " found in period " + id);
                continue;
            }
            Element aNode = (Element) node;
            int adapSetId = Integer.parseInt(aNode.getAttribute("id"));
            if (keeps.contains(adapSetId)) {
                filterAdaptationSet(id, adapSetId, aNode, keepTracks);
            } else {
                LogUtil.info("MEditor", "deleting Period " + id + " AdapSet " + adapSetId);
                node.getParentNode().removeChild(node);
            }
        }
    }

    private void filterAdaptationSet(int pId, int adapId, Node anode, TrackKey[] keepTracks) throws IOException {
        NodeList children = anode.getChildNodes();
        if (children.getLength() < 1) {
            throw new IOException("empty AdaptationSet [" + pId + ", " + adapId + "]");
        }
        // A Representation is kept only if its exact triple was requested; e.g. with keeps
        // [0,1,2], Representation id 3 in set 1 of period 0 is removed.
        for (int jIdx = children.getLength() - 1; jIdx >= 0; --jIdx) {
            Node node = children.item(jIdx);
            if (node.getNodeName().equals("Representation")) {
                Element r = (Element) node;
                int repId = Integer.parseInt(r.getAttribute("id"));
                TrackKey myKey = new TrackKey(pId, adapId, repId);
                boolean keep = false;
                for (TrackKey key: keepTracks) {
                    if (key.equals(myKey)) {
                        keep = true;
                        break;
                    }
                }
                if (keep) {
                    LogUtil.info("MEditor", "keeping " + myKey.toString());
                } else {
                    LogUtil.info("MEditor", "deleting " + myKey.toString());
                    node.getParentNode().removeChild(node);
                }
            } else {
                // Other children are kept untouched.
                LogUtil.info("MEditor", "skipping node " + node.getNodeName());
            }
        }
    }

    private void filterFile() throws IOException, ParserConfigurationException,
        TransformerException, SAXException {
        // Input and output must differ because the input file is deleted after a successful write.
        if (inputPath.equals(outputPath)) {
            throw new IOException();
        }
        final InputStream is = openOriginal();
        Document doc;
        try {
            doc = filterDocument(is, keepTracks);
        } finally {
            is.close();
        }
        final File outputFile = new File(outputPath);
        // Any existing output is removed first; if that fails nothing is written.
        if (outputFile.exists() && !outputFile.delete()) {
            throw new IOException("del error");
        }
        final Source source = new DOMSource(doc);
        // false opens the file in truncate mode rather than append.
        final OutputStream os = new FileOutputStream(outputPath, false);
        try {
            final Result result = new StreamResult(os);
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(source, result);
        } finally {
            os.close();
        }
        // The original is deleted only after the output is fully written and closed; a failed
        // delete is only logged, not thrown.
        if (!new File(inputPath).delete()) {
            LogUtil.warn("MEditor", "ori del error");
        }
    }

    private InputStream openOriginal() throws IOException {
        File file = new File(inputPath);
        if (!file.exists()) {
            throw new IOException("no file");
        }
        return new FileInputStream(file);
    }

    // always clean up original if this function returns successfully!
    public void run() throws IOException {
        try {
            // Parser, transformer and number-format failures are all rewrapped, so callers handle
            // a single IOException type.
            filterFile();
        } catch(IOException | ParserConfigurationException | TransformerException
            | SAXException | NumberFormatException ex) {
            throw new IOException(ex);
        }
    }

}
