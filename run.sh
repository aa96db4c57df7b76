#!/bin/sh
# Builds the game, starts the ranking server stand-in (stubs/ranking) on loopback port 8765,
# then the game in MicroEmulator's window; closing the window stops both.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
java -cp target/classes ranking.RankingServer 8765 &
server=$!
trap 'kill $server' EXIT
mvn -q exec:java
