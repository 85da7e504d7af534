#!/bin/sh
# ZAMJENE (stand-ins) za ono čega na ovim računalima nema, instalirane i pokrenute ovdje:
# - ISVU središnja baza (Informix): MariaDB na 127.0.0.1:3307 s isvu.sql (podaci u /var/tmp/isvu-stub);
# - kraj SSL tunela čvora: stunnel, TLS na localhost:9443 prema MariaDB-u, samopotpisani ključ,
#   truststore /var/tmp/isvu-stub/truststore.p12 (lozinka isvustub);
# - elektronički pečat fakulteta: samopotpisani app/pecat.p12, lozinka u app/p12.txt.
# Može se pokretati više puta.
set -e
cd "$(dirname "$0")"
S=/var/tmp/isvu-stub
APP=../epotvrda/app
trebaju=""
[ -x /usr/sbin/mariadbd ] || trebaju="$trebaju mariadb-server"
[ -x /usr/bin/stunnel4 ] || trebaju="$trebaju stunnel4"
[ -f /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf ] || trebaju="$trebaju fonts-dejavu-core"
if [ -n "$trebaju" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $trebaju
fi
mkdir -p $S
[ -d $S/db ] || mariadb-install-db --user=root --datadir=$S/db --skip-test-db > $S/install.log
if ! mariadb-admin --socket=$S/db.sock ping > /dev/null 2>&1; then
	/usr/sbin/mariadbd --user=root --datadir=$S/db --socket=$S/db.sock --port=3307 --bind-address=127.0.0.1 \
		--pid-file=$S/db.pid > $S/db.log 2>&1 &
	i=0
	until mariadb-admin --socket=$S/db.sock ping > /dev/null 2>&1; do
		i=$((i + 1)); [ $i -lt 60 ] || { cat $S/db.log; exit 1; }; sleep 1
	done
fi
M="mariadb --socket=$S/db.sock -uroot --default-character-set=utf8mb4"
[ -n "$($M -N -e "SHOW TABLES FROM isvu LIKE 'komponenta'" 2> /dev/null)" ] || $M < isvu.sql
# anonimni korisnici zasjenjuju isvu@'%' za localhost, pa i isvu@localhost
$M -e "CREATE USER IF NOT EXISTS isvu@'%' IDENTIFIED BY 'isvu'; CREATE USER IF NOT EXISTS isvu@localhost IDENTIFIED BY 'isvu';
	GRANT ALL ON isvu.* TO isvu@'%'; GRANT ALL ON isvu.* TO isvu@localhost;"
if [ ! -f $S/truststore.p12 ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -keyout $S/tunel.key -out $S/tunel.crt 2> /dev/null
	cat $S/tunel.key $S/tunel.crt > $S/tunel.pem
	keytool -importcert -noprompt -alias tunel -file $S/tunel.crt -keystore $S/truststore.p12 -storetype PKCS12 -storepass isvustub
fi
cat > $S/stunnel.conf << KRAJ
pid = $S/stunnel.pid
[isvu]
accept = 127.0.0.1:9443
connect = 127.0.0.1:3307
cert = $S/tunel.pem
KRAJ
{ [ -f $S/stunnel.pid ] && kill -0 "$(cat $S/stunnel.pid)" 2> /dev/null; } || stunnel4 $S/stunnel.conf
if [ ! -f $APP/pecat.p12 ]; then
	LOZINKA=$(openssl rand -hex 12)
	keytool -genkeypair -alias pecat -keyalg RSA -keysize 2048 -validity 730 -storetype PKCS12 -keystore $APP/pecat.p12 \
		-storepass "$LOZINKA" -dname "CN=Fakultet - testni e-pecat, O=Fakultet, C=HR"
	printf %s "$LOZINKA" > $APP/p12.txt
fi
echo "Zamjene pokrenute: MariaDB 127.0.0.1:3307, stunnel localhost:9443"
