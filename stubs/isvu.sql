-- ZAMJENA (stand-in) za ISVU središnju bazu (Informix): tablice i procedure koje modul
-- GeneriranjeEPotvrda poziva, u MariaDB dijalektu, i nekoliko redaka (jedno VU, tri studenta, zahtjevi).
DROP DATABASE IF EXISTS isvu;
CREATE DATABASE isvu CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
USE isvu;

CREATE TABLE orgJed (sifOrgJed INT PRIMARY KEY, nazOrgJed VARCHAR(200), oznDrzava CHAR(2), postOzn VARCHAR(10));
CREATE TABLE modulEPotvrda (IDmodulEPotvrda VARCHAR(40) PRIMARY KEY, sifVU INT NOT NULL);
CREATE TABLE stud (JMBAG CHAR(10) PRIMARY KEY, ime VARCHAR(50), prezime VARCHAR(50), datRodj DATE, oznDrzavaRodj CHAR(2), postOznRodj VARCHAR(10));
CREATE TABLE studVU (JMBAG CHAR(10), sifVU INT, PRIMARY KEY (JMBAG, sifVU));
CREATE TABLE upisGodine (JMBAG CHAR(10), sifVU INT, paralelniStudij CHAR(1), oznNacIzvStudij CHAR(1), akGodinaOd INT,
	nastGodina INT, ukupnoElUstNast INT, upisanElUstNast INT);
-- status: 1 zaprimljen, 2 u obradi, 3 izdan, 4 greška
CREATE TABLE zahtjevEPotvrda (idZahtjev INT AUTO_INCREMENT PRIMARY KEY, probnaPotvrda CHAR(1) DEFAULT 'N', JMBAG CHAR(10),
	sifVU INT, paralelniStudij CHAR(1) DEFAULT 'N', sifPotvrda INT, oznJezik CHAR(2), ispisNepolozPredmeta CHAR(1) DEFAULT 'N',
	ispisPotvrdaBezPristojbe CHAR(1) DEFAULT 'N', dopunskiTekst VARCHAR(500), status INT DEFAULT 1, tekstGreske TEXT,
	vrijemeZahtjeva TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE izdanaEPotvrda (idZahtjev INT PRIMARY KEY, brojDokumenta VARCHAR(40), kontrolniBroj VARCHAR(20),
	dokumentEPotvrda LONGBLOB, modKorisnik VARCHAR(40), modVrijeme DATETIME);
-- izdana potvrda izvodi zahtjev iz obrade
CREATE TRIGGER izdanaEPotvrdaIzdana AFTER INSERT ON izdanaEPotvrda FOR EACH ROW
	UPDATE zahtjevEPotvrda SET status = 3 WHERE idZahtjev = NEW.idZahtjev;

CREATE PROCEDURE getSifVUZaIDmodulEPotvrda(p_id VARCHAR(40))
	SELECT sifVU FROM modulEPotvrda WHERE IDmodulEPotvrda = p_id;
CREATE PROCEDURE postaviStatusUObraduZaZahtjev(p_sifVU INT, p_broj INT)
	UPDATE zahtjevEPotvrda SET status = 2 WHERE sifVU = p_sifVU AND status = 1 ORDER BY idZahtjev LIMIT p_broj;
CREATE PROCEDURE getZahtjeviUObradi(p_sifVU INT, p_broj INT)
	SELECT idZahtjev, probnaPotvrda, JMBAG, sifVU, paralelniStudij, sifPotvrda, oznJezik, ispisNepolozPredmeta,
		ispisPotvrdaBezPristojbe, dopunskiTekst
	FROM zahtjevEPotvrda WHERE sifVU = p_sifVU AND status = 2 ORDER BY idZahtjev LIMIT p_broj;
CREATE PROCEDURE postaviStatusGreskaZaZahtjev(p_id INT, p_tekst TEXT)
	UPDATE zahtjevEPotvrda SET status = 4, tekstGreske = p_tekst WHERE idZahtjev = p_id;
CREATE PROCEDURE getUpisniPodaciNaJeziku(p_JMBAG CHAR(10), p_sifVU INT, p_paralelni CHAR(1), p_jezik CHAR(2))
	SELECT oznNacIzvStudij, akGodinaOd, akGodinaOd + 1, nastGodina,
		ukupnoElUstNast, IF(p_jezik = 'EN', 'ECTS credits', 'ECTS bodova'),
		upisanElUstNast, IF(p_jezik = 'EN', 'ECTS credits', 'ECTS bodova')
	FROM upisGodine WHERE JMBAG = p_JMBAG AND sifVU = p_sifVU AND paralelniStudij = p_paralelni
	ORDER BY akGodinaOd DESC LIMIT 1;

INSERT INTO orgJed VALUES (101, 'Fakultet elektrotehnike i računarstva', 'HR', '10000');
INSERT INTO modulEPotvrda VALUES ('EPOTVRDA-TEST-1', 101);
INSERT INTO stud VALUES ('0036000001', 'Ana', 'Horvat', '2003-05-14', 'HR', '21000'),
	('0036000002', 'Ivan', 'Kovačević', '2002-11-02', 'HR', '31000'),
	('0036000003', 'Marko', 'Šarić', '2004-01-20', 'BA', '88000');
INSERT INTO studVU VALUES ('0036000001', 101), ('0036000002', 101), ('0036000003', 101);
INSERT INTO upisGodine VALUES ('0036000001', 101, 'N', 'R', 2026, 2, 60, 60), ('0036000002', 101, 'N', 'I', 2026, 3, 60, 50),
	('0036000003', 101, 'N', 'R', 2026, 1, 60, 60);
INSERT INTO zahtjevEPotvrda (probnaPotvrda, JMBAG, sifVU, sifPotvrda, oznJezik, ispisPotvrdaBezPristojbe, dopunskiTekst) VALUES
	('N', '0036000001', 101, 1, 'HR', 'D', 'Potvrda se izdaje radi ostvarivanja prava na studentski smještaj.'),
	('N', '0036000002', 101, 2, 'EN', 'N', NULL),
	('D', '0036000003', 101, 1, 'DE', 'N', NULL);

CREATE TABLE komponenta (aplikacija VARCHAR(60), nazivDatoteke VARCHAR(200), verzija VARCHAR(40), sadrzaj LONGBLOB,
	PRIMARY KEY (aplikacija, nazivDatoteke));
