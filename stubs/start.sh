#!/bin/sh
# Starts the stand-ins, GreenMail as SMTP server (log: target/greenmail.log) and the credit-check
# stand-in stubs/CreditCheckServer.java (log: target/creditcheck.log), then the program in the
# current directory, which holds px.cnf:  stubs/start.sh [INI-file [alternative host]]
root=$(cd "$(dirname "$0")/.." && pwd)
mvn -q -f "$root/pom.xml" generate-resources || exit 1
java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
    -Dgreenmail.auth.disabled -Dgreenmail.api.port=8097 -Dgreenmail.verbose \
    -jar "$root/target/stubs/greenmail-standalone.jar" > "$root/target/greenmail.log" 2>&1 &
mail=$!
java "$root/stubs/CreditCheckServer.java" > "$root/target/creditcheck.log" 2>&1 &
check=$!
trap 'kill $mail $check' EXIT
sleep 3
mvn -q -f "$root/pom.xml" javafx:run -Djavafx.workingDirectory="$PWD" -Djavafx.args="$*"
