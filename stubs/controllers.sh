#!/usr/bin/env bash
# Stand-in for the rows' mirror controllers: one socat pty pair per line of ports.txt, one end
# linked at that name, and what arrives at the other end written as numbers, one 24-byte frame a
# line, to $CONTROLLERS_LOG/<name>.log (watch one with tail -f).
out=${CONTROLLERS_LOG:-/tmp/volume-controllers}
ports="$(dirname "$0")/../src/main/resources/ports.txt"
mkdir -p "$out"
while read -r name; do
  pgrep -f "link=$name -" >/dev/null && continue
  log="$out/$(basename "$name").log"
  : > "$log"
  # socat ends when the sketch closes the port; the loop opens the name again for the next start.
  nohup bash -c "while true; do socat -u pty,raw,echo=0,link=$name - | stdbuf -oL od -An -v -tu1 -w24 >> '$log'; done" >/dev/null 2>&1 &
done < "$ports"
for i in $(seq 50); do
  [ -e "$(tail -n 1 "$ports")" ] && break
  sleep 0.1
done
