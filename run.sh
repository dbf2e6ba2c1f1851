#!/bin/sh
# Builds the game, starts the score server stand-in (stubs/scoreserver) and opens the game in
# MicroEmulator's window on a 240x320 screen. Without a screen: xvfb-run -a ./run.sh
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
PORT=${SCORE_PORT:-8765}
java -cp target/classes scoreserver.ScoreServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT INT TERM
java -Dscoreserver.url="http://127.0.0.1:$PORT/ranking" -cp "$(cat target/classpath.txt)" \
    org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/racing-game.jar \
    --propertiesjad src/main/jad/racing-game.jad com.raldania.GameFramework.GameMIDlet
