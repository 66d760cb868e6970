#!/bin/sh
# Builds the plug-in jar and starts the stand-in Velocity proxy with it in <folder>/plugins
# (default: target/velocity); then type the lines of PLAN.md on standard input.
set -e
cd "$(dirname "$0")/.."
dir=${1:-target/velocity}
mvn -B -q package -DskipTests
mvn -B -q -pl stubs dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p "$dir/plugins"
cp 001_plhidepro/target/PlHidePro-*.jar "$dir/plugins/"
exec java -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" standin.velocity.VelocityHost "$dir"
