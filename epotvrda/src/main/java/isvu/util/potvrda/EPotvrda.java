/*
 * Builds an XSL-FO document for a student confirmation. The constructor turns the database fields
 * into trimmed strings and derives the document number and a SHA-256 check number. createFoXml
 * looks up each required label in the shared texts document for the request language. If any label
 * is missing it throws, with a document listing the missing labels. Otherwise it lays out an A4
 * page with the student data, an optional trial or fee-exemption notice, an electronic seal block,
 * and the two numbers.
 */
package isvu.util.potvrda;

import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DateField;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.WrapperField;

import isvu.util.MultiLangXMLException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * e-Potvrda studenta: XSL-FO dokument na jeziku zahtjeva, s tekstovima iz
 * višejezičnog resursa ePotvrdaTekstovi.xml.
 */
public class EPotvrda {

	/**
	 * All fo elements are created in this namespace with the prefix "fo".
	 */
	private static final String FO = "http://www.w3.org/1999/XSL/Format";
	/**
	 * Loaded from the classpath.
	 */
	private static final String TEKSTOVI = "isvu/util/potvrda/ePotvrdaTekstovi.xml";
	/** Višejezični tekstovi, učitani jednom. */
	private static final Document tekstovi = ucitajTekstove();

	/**
	 * Resolved once in the constructor, so later changes to the input fields do not affect the
	 * document.
	 */
	private final String JMBAG, sifPotvrda, jezik, dopunskiTekst, datumRodjenja, mjestoRodjenja, mjestoIzdavanja,
			nacinStudija, akGodina, izdavateljCertifikata, vlasnikCertifikata, serijskiBroj, algoritam, elPecat;
	private final boolean bezPristojbe, probna;
	private final CharField brojDokumenta = new CharField();
	private final CharField kontrolniBroj = new CharField();

	public EPotvrda(IntegerField idZahtjev, CharField JMBAG, IntegerField sifVU, CharField paralelniStudij,
			IntegerField sifPotvrda, CharField oznJezik, CharField ispisNepolozPredmeta, CharField ispisPotvrdaBezPristojbe,
			CharField dopunskiTekst, DateField datRodStud, CharField oznDrzavaRodStud, CharField postOznRodStud,
			CharField oznDrzavaIzdavanja, CharField postOznIzdavanja, CharField oznNacIzvStudij, IntegerField akGodinaOd,
			CharField probnaPotvrda, String izdavateljCertifikata, String vlasnikCertifikata, String serijskiBroj,
			String algoritam, String elPecat) {
		this.JMBAG = tekst(JMBAG);
		this.sifPotvrda = tekst(sifPotvrda);
		// Lowercased because it is used as a child element name in the texts, so "EN" looks up
		// <en>.
		this.jezik = tekst(oznJezik).toLowerCase();
		this.dopunskiTekst = tekst(dopunskiTekst);
		// For example, 5 March 2001 becomes "05.03.2001.". NULL gives "".
		this.datumRodjenja = datRodStud.isNull() ? "" : new SimpleDateFormat("dd.MM.yyyy.").format(datRodStud.getValue());
		// Null parts become empty strings, so two NULL fields give ", ".
		this.mjestoRodjenja = tekst(postOznRodStud) + ", " + tekst(oznDrzavaRodStud);
		this.mjestoIzdavanja = tekst(postOznIzdavanja) + ", " + tekst(oznDrzavaIzdavanja);
		this.nacinStudija = tekst(oznNacIzvStudij);
		// A start year of 2023 gives "2023./2024.".
		this.akGodina = akGodinaOd.isNull() ? "" : akGodinaOd.getIntValue() + "./" + (akGodinaOd.getIntValue() + 1) + ".";
		// Only an exact "D" after trimming turns the flag on. Any other value, including NULL,
		// leaves it off.
		this.bezPristojbe = "D".equals(tekst(ispisPotvrdaBezPristojbe));
		this.probna = "D".equals(tekst(probnaPotvrda));
		this.izdavateljCertifikata = izdavateljCertifikata;
		this.vlasnikCertifikata = vlasnikCertifikata;
		this.serijskiBroj = serijskiBroj;
		this.algoritam = algoritam;
		this.elPecat = elPecat;
		// For example, sifVU 130 and idZahtjev 4567 give "130-4567".
		brojDokumenta.setValue(tekst(sifVU) + "-" + tekst(idZahtjev));
		// The check number hashes these fields in this order, joined by "|". Changing the order or
		// the set of fields changes the check number of every document.
		kontrolniBroj.setValue(sazetak(String.join("|", brojDokumenta.getString(), this.JMBAG, this.sifPotvrda,
				jezik, akGodina, datumRodjenja, this.dopunskiTekst)));
	}

	public CharField getBrojDokumenta() {
		return brojDokumenta;
	}

	public CharField getKontrolniBroj() {
		return kontrolniBroj;
	}

	/** XSL-FO dokument potvrde; tekst kojeg na jeziku potvrde nema javlja se iznimkom. */
	public Document createFoXml() throws MultiLangXMLException {
		// Both the title and the study label depend on data. For example, sifPotvrda 3 needs the
		// label "naslov.3".
		final List<String> nazivi = new ArrayList<String>(List.of("naslov." + sifPotvrda, "uvod", "jmbag", "datumRodjenja",
				"mjestoRodjenja", "studij." + nacinStudija, "mjestoIzdavanja", "pecat", "vlasnik", "izdavatelj",
				"serijskiBroj", "algoritam", "brojDokumenta", "kontrolniBroj", "napomena"));
		if (bezPristojbe) nazivi.add("bezPristojbe");
		if (probna) nazivi.add("probna");

		final Document nepoznati = noviDokument();
		final Element nepoznatiNazivi = nepoznati.createElement("nepoznatiNazivi");
		nepoznatiNazivi.setAttribute("jezik", jezik);
		nepoznati.appendChild(nepoznatiNazivi);
		final Map<String, String> t = new HashMap<String, String>();
		final NodeList sviTekstovi = tekstovi.getElementsByTagName("tekst");
		// Each name scans all texts. If several texts share a name and have this language, the
		// last one wins.
		for (String naziv : nazivi) {
			for (int i = 0; i < sviTekstovi.getLength(); i++) {
				final Element tekst = (Element) sviTekstovi.item(i);
				// Finds language elements at any depth under the text, and uses only the first.
				final NodeList naJeziku = tekst.getElementsByTagName(jezik);
				if (tekst.getAttribute("naziv").equals(naziv) && naJeziku.getLength() > 0) {
					t.put(naziv, naJeziku.item(0).getTextContent());
				}
			}
			if (!t.containsKey(naziv)) {
				nepoznatiNazivi.appendChild(nepoznati.createElement("naziv")).setTextContent(naziv);
			}
		}
		// Checked before any layout, so a document is never returned with missing labels.
		if (nepoznatiNazivi.hasChildNodes()) {
			throw new MultiLangXMLException(nepoznati);
		}

		final Document fo = noviDokument();
		final Element root = (Element) fo.appendChild(fo.createElementNS(FO, "fo:root"));
		// A single A4 page master with 2 cm margins, referenced by name in the page sequence
		// below.
		final Element stranica = blok(blok(root, "layout-master-set", null), "simple-page-master", null, "master-name", "A4",
				"page-height", "29.7cm", "page-width", "21cm", "margin", "2cm");
		blok(stranica, "region-body", null);
		final Element tok = blok(blok(root, "page-sequence", null, "master-reference", "A4"), "flow", null,
				"flow-name", "xsl-region-body", "font-family", "DejaVu Sans", "font-size", "11pt");
		if (probna) blok(tok, "block", t.get("probna"), "color", "red", "font-weight", "bold", "text-align", "center");
		blok(tok, "block", t.get("naslov." + sifPotvrda), "font-size", "16pt", "font-weight", "bold", "text-align", "center",
				"space-after", "1cm");
		blok(tok, "block", t.get("uvod"));
		blok(tok, "block", t.get("jmbag") + ": " + JMBAG, "font-weight", "bold");
		blok(tok, "block", t.get("datumRodjenja") + ": " + datumRodjenja + "; " + t.get("mjestoRodjenja") + ": " + mjestoRodjenja);
		blok(tok, "block", t.get("studij." + nacinStudija) + " " + akGodina, "space-after", "5mm");
		if (!dopunskiTekst.isEmpty()) blok(tok, "block", dopunskiTekst, "space-after", "5mm");
		if (bezPristojbe) blok(tok, "block", t.get("bezPristojbe"), "space-after", "5mm");
		blok(tok, "block", t.get("mjestoIzdavanja") + ": " + mjestoIzdavanja);
		final Element pecat = blok(tok, "block", null, "font-size", "8pt", "space-before", "1cm", "border", "0.5pt solid black",
				"padding", "2mm");
		blok(pecat, "block", t.get("pecat"), "font-weight", "bold");
		blok(pecat, "block", t.get("vlasnik") + ": " + vlasnikCertifikata);
		blok(pecat, "block", t.get("izdavatelj") + ": " + izdavateljCertifikata);
		blok(pecat, "block", t.get("serijskiBroj") + ": " + serijskiBroj);
		blok(pecat, "block", t.get("algoritam") + ": " + algoritam);
		// A space after every 64 characters lets the seal text wrap. A 130-character seal becomes
		// 64, a space, 64, a space, then 2.
		blok(pecat, "block", elPecat.replaceAll("(.{64})", "$1 "), "font-family", "DejaVu Sans Mono", "font-size", "6pt");
		blok(tok, "block", t.get("brojDokumenta") + ": " + brojDokumenta.getString(), "space-before", "5mm");
		blok(tok, "block", t.get("kontrolniBroj") + ": " + kontrolniBroj.getString());
		blok(tok, "block", t.get("napomena"), "font-size", "8pt", "space-before", "5mm");
		return fo;
	}

	/** Novi fo: element s atributima (parovi ime, vrijednost) i tekstom, dodan roditelju. */
	private static Element blok(Element roditelj, String ime, String tekst, String... atributi) {
		final Element e = roditelj.getOwnerDocument().createElementNS(FO, "fo:" + ime);
		// Attributes come in name-value pairs. An odd count makes the last read go out of bounds.
		for (int i = 0; i < atributi.length; i += 2) {
			e.setAttribute(atributi[i], atributi[i + 1]);
		}
		// A null text leaves the element empty, so it can act as a container like the seal box.
		if (tekst != null) e.setTextContent(tekst);
		roditelj.appendChild(e);
		return e;
	}

	private static String tekst(WrapperField polje) {
		// NULL becomes "" so concatenations never show "null".
		return polje.isNull() ? "" : polje.getString().trim();
	}

	/** Kontrolni broj: prvih 10 heksadekadskih znamenki SHA-256 sažetka podataka dokumenta. */
	private static String sazetak(String podaci) {
		try {
			final byte[] s = MessageDigest.getInstance("SHA-256").digest(podaci.getBytes(StandardCharsets.UTF_8));
			final StringBuilder hex = new StringBuilder();
			// Five bytes give ten hex digits. For example, bytes 0x0A and 0xFF become "0AFF".
			for (int i = 0; i < 5; i++) {
				hex.append(String.format("%02X", s[i]));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document noviDokument() {
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for createElementNS to produce proper fo elements.
			dbf.setNamespaceAware(true);
			return dbf.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs once, when the class is initialised. A failure here surfaces as
	 * ExceptionInInitializerError on first use of EPotvrda.
	 */
	private static Document ucitajTekstove() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(EPotvrda.class.getClassLoader().getResourceAsStream(TEKSTOVI));
		} catch (Exception e) {
			throw new IllegalStateException("Resurs " + TEKSTOVI + " nije moguće pročitati", e);
		}
	}
}
