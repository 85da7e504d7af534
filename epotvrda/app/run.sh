#!/bin/sh
# Pokreće servis GeneriranjeEPotvrda u pozadini, iz mape u kojoj je ova skripta.
cd "$(dirname "$0")" || exit 1
nohup java $JAVA_OPTS -cp "generiranjeEPotvrda.jar:lib/*" isvu.app.epotvrda.GeneriranjeEPotvrdaMain >> console.log 2>&1 &
