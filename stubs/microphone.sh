#!/usr/bin/env bash
# Stand-in for the microphone: PulseAudio with a null sink whose monitor is the default source,
# which Java Sound reaches through ALSA's pulse plugin. paplay keeps feeding it tone bursts, loud,
# quiet and silent, so the level rises above and falls below the threshold marks.
set -e
pulseaudio --check 2>/dev/null || pulseaudio -D --exit-idle-time=-1 2>/dev/null
pactl list short sinks | grep -q '^[0-9]*\smic\s' || pactl load-module module-null-sink sink_name=mic >/dev/null
pactl set-default-sink mic
pactl set-default-source mic.monitor
bursts=$(mktemp --suffix=.wav)
sox -n -r 44100 -c 2 "$bursts" synth 0.5 sine 440 gain -1 : synth 0.5 sine 660 gain -20 : trim 0 0.5
nohup bash -c "while paplay '$bursts'; do :; done" >/dev/null 2>&1 &
