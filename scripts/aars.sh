#!/bin/sh
# Takes classes.jar out of the aar that the app compiles against (pdfbox-android): Maven can't open
# an aar, and the jar must exist before Maven resolves the build's dependencies.
set -e
cd "$(dirname "$0")/.."
[ -f target/aar/pdfbox/classes.jar ] && exit 0
mvn -q -B dependency:copy@aars
mkdir -p target/aar/pdfbox
cd target/aar/pdfbox && jar xf ../pdfbox.aar classes.jar
