#!/usr/bin/env bash
# Builds the library, starts the stand-in key manager server on 127.0.0.1:9000, runs the example
# against it, and stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -DskipTests
cp="target/test-classes:target/classes:$(cat target/cp.txt)"
java -cp "$cp" com.dalberex.standin.StandInServer --port 9000 --user alice:secret &
server=$!
trap 'kill $server' EXIT
sleep 3
java --add-exports java.xml/com.sun.xml.internal.stream.util=ALL-UNNAMED \
    -Dcom.dalberex.security.nae.DalberexNAE_Properties_Conf_Filename=examples/DalberexNAE.properties \
    -cp "$cp" com.dalberex.example.EncryptExample alice secret "${1:-Hello from the key manager}"
