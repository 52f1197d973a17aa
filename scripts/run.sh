#!/usr/bin/env bash
# Starts KuGouPlayer as a user would: the music-service stand-in, the audio sink, then MicroEmulator.
# Usage: scripts/run.sh [width height]        (default 240 320; 176 220 uses the "mid" layout)
# Env: PORT (service stand-in's port, default 8642), DATA (its data folder, default servicedata/),
#      RUN (the phone's HOME: memory cards, RMS, audio-sink socket; default run/)
set -eu
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
W=${1:-240} H=${2:-320}
PORT=${PORT:-8642}
DATA=${DATA:-$ROOT/servicedata}
RUN=${RUN:-$ROOT/run}
mkdir -p "$RUN/.microemulator/filesystem/c" "$RUN/.microemulator/filesystem/e" "$DATA"

# build: stubs/ and src/main/java compile together into target/classes, which comes before the jars,
# so the stand-ins (javax.microedition.media.Manager ...) shadow MicroEmulator's classes
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/run-cp.txt
CP=target/classes:$(cat target/run-cp.txt)

# hook: the music-service stand-in (stubs/MusicService.java: main(port, datadir)), if it is there
if [ -f target/classes/MusicService.class ]; then
  java -cp "$CP" MusicService "$PORT" "$DATA" > "$RUN/service.log" 2>&1 &
  SERVICE_PID=$!
  trap 'kill $SERVICE_PID 2>/dev/null' EXIT
  for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.1; done
fi

# the audio sink; its export line sets PULSE_SERVER for the emulator's JVM
eval "$(scripts/audio-sink.sh "$RUN")"

export HOME=$RUN   # ALSA reads $HOME/.asoundrc (written by audio-sink.sh)
EMU=(java -Duser.home="$RUN" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP"
     org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --resizableDevice "$W" "$H" KuGouPlayer)
if [ -n "${DISPLAY:-}" ]; then "${EMU[@]}"; else xvfb-run -a -s "-screen 0 1024x768x24" "${EMU[@]}"; fi
