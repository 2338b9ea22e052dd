/*
 * Part of the structure toolkit stand-in: reads and writes structures through CDK. The mrv layout
 * is the stand-in's own: an <mrv> document of <molecule> elements with their <atom>, <bond> and
 * <property> children (a reaction is kept as its SMILES).
 */
package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.xml.parsers.DocumentBuilderFactory;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class StructureCodec {

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    private static final Escaper XML_ATTRIBUTE = XmlEscapers.xmlAttributeEscaper();
    private static final Escaper XML_CONTENT = XmlEscapers.xmlContentEscaper();

    static Molecule parse(String text, String format) throws MolFormatException {
        MFileFormat known = MFileFormatUtil.getFormat(format);
        String name = known != null ? known.getName() : MFileFormatUtil.recognize(text);
        try {
            if ("mrv".equals(name)) {
                return readDocumentMolecule(text);
            }
            if ("mol".equals(name) || "sdf".equals(name)) {
                return readMolfile(text);
            }
            if ("png".equals(name)) {
                throw new MolFormatException("png cannot be read");
            }
            return readSmiles(text.trim());
        } catch (MolFormatException e) {
            throw e;
        } catch (Exception e) {
            throw new MolFormatException("cannot read " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * A SMILES, optionally followed by white space and a name; with a '>' it is a reaction.
     */
    private static Molecule readSmiles(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        SmilesParser parser = new SmilesParser(BUILDER);
        Molecule mol = parts[0].contains(">") ? new Molecule(parser.parseReactionSmiles(parts[0]))
                : new Molecule(parser.parseSmiles(parts[0]));
        if (parts.length > 1) {
            mol.setName(parts[1]);
        }
        return mol;
    }

    private static Molecule readMolfile(String text) throws Exception {
        int end = text.indexOf("M  END");
        if (end < 0) {
            throw new MolFormatException("no M  END in molfile");
        }
        // This reads only V2000 molfiles, through CDK's MDLV2000Reader, which rejects a V3000
        // block. The toolkit's importer also accepts V3000 molfiles.
        MDLV2000Reader reader = new MDLV2000Reader(new StringReader(text.substring(0, end + 6) + "\n"));
        try {
            IAtomContainer container = reader.read(BUILDER.newAtomContainer());
            Molecule mol = new Molecule(container);
            mol.setName(container.getTitle());
            MPropertyContainer fields = readDataFields(text);
            for (String key : fields.getKeys()) {
                mol.properties().set(key, fields.getObject(key));
            }
            return mol;
        } finally {
            reader.close();
        }
    }

    /**
     * The data fields after the molfile of an SDF record: "> <name>" and the value lines up to a
     * blank line.
     */
    static MPropertyContainer readDataFields(String record) throws MolFormatException {
        MPropertyContainer properties = new MPropertyContainer();
        int end = record.indexOf("M  END");
        if (end < 0) {
            throw new MolFormatException("no M  END in record");
        }
        String key = null;
        StringBuilder value = new StringBuilder();
        for (String line : record.substring(end + 6).split("\r?\n")) {
            if (line.startsWith(">") && line.indexOf('<') > 0 && line.indexOf('>', line.indexOf('<')) > 0) {
                key = line.substring(line.indexOf('<') + 1, line.indexOf('>', line.indexOf('<')));
                value.setLength(0);
            } else if (key != null && (line.isEmpty() || line.startsWith("$$$$"))) {
                properties.set(key, value.toString());
                key = null;
            } else if (key != null) {
                value.append(value.length() > 0 ? "\n" : "").append(line);
            }
        }
        if (key != null) {
            properties.set(key, value.toString());
        }
        return properties;
    }

    private static Document parseDocument(String text) throws MolFormatException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new MolFormatException("cannot read mrv: " + e.getMessage(), e);
        }
    }

    /**
     * Each molecule of an mrv document as a document of its own.
     */
    static List<String> splitDocument(String text) throws MolFormatException {
        NodeList molecules = parseDocument(text).getElementsByTagName("molecule");
        List<String> result = Lists.newArrayList();
        for (int i = 0; i < molecules.getLength(); i++) {
            StringBuilder doc = new StringBuilder("<mrv>\n");
            appendMolecule(doc, readMolecule((Element) molecules.item(i)));
            result.add(doc.append("</mrv>\n").toString());
        }
        return result;
    }

    static MPropertyContainer readProperties(String text) throws MolFormatException {
        return readDocumentMolecule(text).properties();
    }

    private static Molecule readDocumentMolecule(String text) throws MolFormatException {
        NodeList molecules = parseDocument(text).getElementsByTagName("molecule");
        if (molecules.getLength() == 0) {
            throw new MolFormatException("no molecule in mrv");
        }
        return readMolecule((Element) molecules.item(0));
    }

    private static Molecule readMolecule(Element element) throws MolFormatException {
        Molecule mol;
        if (element.hasAttribute("reaction")) {
            try {
                mol = new Molecule(new SmilesParser(BUILDER).parseReactionSmiles(element.getAttribute("reaction")));
            } catch (Exception e) {
                throw new MolFormatException("cannot read reaction: " + e.getMessage(), e);
            }
        } else {
            IAtomContainer container = BUILDER.newAtomContainer();
            NodeList atoms = element.getElementsByTagName("atom");
            for (int i = 0; i < atoms.getLength(); i++) {
                Element a = (Element) atoms.item(i);
                IAtom atom = BUILDER.newAtom();
                atom.setSymbol(a.getAttribute("element"));
                atom.setAtomicNumber(Elements.ofString(a.getAttribute("element")).number());
                atom.setFormalCharge(Integer.valueOf(a.getAttribute("charge")));
                atom.setImplicitHydrogenCount(Integer.valueOf(a.getAttribute("hydrogens")));
                atom.setIsAromatic(Boolean.parseBoolean(a.getAttribute("aromatic")));
                if (a.hasAttribute("isotope")) {
                    atom.setMassNumber(Integer.valueOf(a.getAttribute("isotope")));
                }
                if (a.hasAttribute("x")) {
                    atom.setPoint2d(new Point2d(Double.parseDouble(a.getAttribute("x")),
                            Double.parseDouble(a.getAttribute("y"))));
                }
                container.addAtom(atom);
            }
            NodeList bonds = element.getElementsByTagName("bond");
            for (int i = 0; i < bonds.getLength(); i++) {
                Element b = (Element) bonds.item(i);
                String[] ends = b.getAttribute("atoms").split(" ");
                IBond bond = BUILDER.newBond();
                bond.setAtoms(new IAtom[]{container.getAtom(Integer.parseInt(ends[0])),
                        container.getAtom(Integer.parseInt(ends[1]))});
                bond.setOrder(IBond.Order.values()[Integer.parseInt(b.getAttribute("order")) - 1]);
                bond.setIsAromatic(Boolean.parseBoolean(b.getAttribute("aromatic")));
                container.addBond(bond);
            }
            mol = new Molecule(container);
        }
        if (element.hasAttribute("name")) {
            mol.setName(element.getAttribute("name"));
        }
        NodeList properties = element.getElementsByTagName("property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element p = (Element) properties.item(i);
            mol.properties().set(p.getAttribute("name"), p.getTextContent());
        }
        return mol;
    }

    static String write(Molecule mol, String format) throws IOException {
        MFileFormat known = MFileFormatUtil.getFormat(format);
        String name = known == null ? String.valueOf(format) : known.getName();
        try {
            // Both smiles and smarts go to CDK's SMILES generator here, so a smarts export gives a
            // SMILES string. The toolkit's exporter writes a SMARTS query for that format.
            if ("smiles".equals(name) || "smarts".equals(name)) {
                SmilesGenerator generator = new SmilesGenerator(SmiFlavor.Stereo);
                return mol.isReaction() ? generator.create(mol.getReaction()) : generator.create(mol.getContainer());
            }
            if ("mrv".equals(name)) {
                StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mrv>\n");
                appendMolecule(doc, mol);
                return doc.append("</mrv>\n").toString();
            }
            if ("mol".equals(name) || "sdf".equals(name)) {
                String molfile = writeMolfile(mol);
                if ("mol".equals(name)) {
                    return molfile;
                }
                StringBuilder record = new StringBuilder(molfile);
                for (String key : mol.properties().getKeys()) {
                    record.append("> <").append(key).append(">\n")
                            .append(String.valueOf(mol.properties().getObject(key))).append("\n\n");
                }
                return record.append("$$$$\n").toString();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new MolExportException("cannot write " + name + ": " + e.getMessage(), e);
        }
        throw new MolExportException("cannot write format: " + format);
    }

    private static String writeMolfile(Molecule mol) throws Exception {
        if (mol.isReaction()) {
            throw new MolExportException("a reaction cannot be written as a molfile");
        }
        IAtomContainer container = mol.getContainer();
        container.setTitle(mol.getName());
        StringWriter out = new StringWriter();
        MDLV2000Writer writer = new MDLV2000Writer(out);
        try {
            writer.write(container);
        } finally {
            writer.close();
        }
        return out.toString();
    }

    private static void appendMolecule(StringBuilder doc, Molecule mol) throws MolFormatException {
        doc.append("<molecule");
        if (mol.getName() != null) {
            doc.append(" name=\"").append(XML_ATTRIBUTE.escape(mol.getName())).append('"');
        }
        if (mol.isReaction()) {
            try {
                doc.append(" reaction=\"").append(XML_ATTRIBUTE.escape(
                        new SmilesGenerator(SmiFlavor.Stereo).create(mol.getReaction()))).append("\">\n");
            } catch (Exception e) {
                throw new MolFormatException("cannot write reaction: " + e.getMessage(), e);
            }
        } else {
            doc.append(">\n");
            IAtomContainer container = mol.getContainer();
            for (IAtom atom : container.atoms()) {
                doc.append("  <atom element=\"").append(atom.getSymbol())
                        .append("\" charge=\"").append(atom.getFormalCharge() == null ? 0 : atom.getFormalCharge())
                        .append("\" hydrogens=\"").append(atom.getImplicitHydrogenCount() == null ? 0 : atom.getImplicitHydrogenCount())
                        .append("\" aromatic=\"").append(atom.isAromatic()).append('"');
                if (atom.getMassNumber() != null) {
                    doc.append(" isotope=\"").append(atom.getMassNumber()).append('"');
                }
                if (atom.getPoint2d() != null) {
                    doc.append(" x=\"").append(atom.getPoint2d().x).append("\" y=\"").append(atom.getPoint2d().y).append('"');
                }
                doc.append("/>\n");
            }
            for (IBond bond : container.bonds()) {
                doc.append("  <bond atoms=\"").append(container.indexOf(bond.getBegin())).append(' ')
                        .append(container.indexOf(bond.getEnd()))
                        .append("\" order=\"").append(bond.getOrder() == null || bond.getOrder() == IBond.Order.UNSET
                                ? 1 : bond.getOrder().numeric())
                        .append("\" aromatic=\"").append(bond.isAromatic()).append("\"/>\n");
            }
        }
        for (String key : mol.properties().getKeys()) {
            doc.append("  <property name=\"").append(XML_ATTRIBUTE.escape(key)).append("\">")
                    .append(XML_CONTENT.escape(String.valueOf(mol.properties().getObject(key))))
                    .append("</property>\n");
        }
        doc.append("</molecule>\n");
    }

    /**
     * The molecule drawn by CDK's depiction as a PNG image.
     */
    static byte[] png(Molecule mol, int width, int height) throws IOException {
        try {
            DepictionGenerator generator = new DepictionGenerator().withSize(width, height).withFillToFit();
            BufferedImage image = (mol.isReaction() ? generator.depict(mol.getReaction())
                    : generator.depict(mol.getContainer())).toImg();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new MolExportException("cannot draw molecule: " + e.getMessage(), e);
        }
    }
}
