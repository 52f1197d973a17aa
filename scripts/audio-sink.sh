#!/usr/bin/env bash
# The audio sink (these machines have no sound card): a PulseAudio daemon with a null sink, reached by
# Java's SourceDataLine through ALSA's pulse plugin. Idempotent: starts the daemon only if its socket
# does not answer. Usage: scripts/audio-sink.sh [run-home]   (default: <project>/run)
# Writes <run-home>/.asoundrc (pcm.!default -> pulse); clients need HOME=<run-home> and
# PULSE_SERVER=unix:<run-home>/pulse/native (printed on stdout as an export line).
set -eu
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN_HOME=$(mkdir -p "${1:-$ROOT/run}" && cd "${1:-$ROOT/run}" && pwd)
DIR=$RUN_HOME/pulse
SOCKET=$DIR/native
mkdir -p "$DIR"
printf 'pcm.!default { type pulse }\nctl.!default { type pulse }\n' > "$RUN_HOME/.asoundrc"
export PULSE_SERVER=unix:$SOCKET
if ! pactl info >/dev/null 2>&1; then
  rm -f "$SOCKET"
  # the daemon keeps its state, pid file and log in $DIR
  HOME=$DIR XDG_RUNTIME_DIR=$DIR PULSE_RUNTIME_PATH=$DIR PULSE_STATE_PATH=$DIR \
    pulseaudio --daemonize=yes -n --exit-idle-time=-1 --disallow-exit --use-pid-file=yes \
      --log-target=file:"$DIR/pulse.log" \
      --load="module-native-protocol-unix socket=$SOCKET auth-anonymous=1" \
      --load="module-null-sink sink_name=nullsink" </dev/null >/dev/null 2>&1
  for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
  pactl info >/dev/null 2>&1 || { echo "audio sink did not start; see $DIR/pulse.log" >&2; exit 1; }
fi
echo "export PULSE_SERVER=unix:$SOCKET"
