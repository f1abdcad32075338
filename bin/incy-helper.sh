#!/bin/bash
# incy-helper: starts and stops the Xray core as root for the app (installed to
# /usr/local/bin/incy-helper with a NOPASSWD sudoers entry by MacHelperInstaller).
#   incy-helper version | start CONFIG | stop | kill
PIDFILE=/var/run/incy-helper.pid
LOG=/var/log/incy-helper.log
CORE="$(command -v xray || echo /usr/local/bin/xray)"
stop_core() {
  [ -f "$PIDFILE" ] && kill "-$1" "$(cat "$PIDFILE")" 2>/dev/null
  rm -f "$PIDFILE"
  return 0
}
case "$1" in
  version) echo "incy-helper 1.6" ;;
  start)
    [ -r "$2" ] || { echo "config not readable: $2" >&2; exit 2; }
    stop_core TERM
    nohup "$CORE" run -c "$2" >"$LOG" 2>&1 &
    echo $! >"$PIDFILE"
    sleep 1
    kill -0 "$(cat "$PIDFILE")" 2>/dev/null || { cat "$LOG" >&2; rm -f "$PIDFILE"; exit 1; } ;;
  stop) stop_core TERM ;;
  kill) stop_core KILL ;;
  *) echo "usage: incy-helper version|start CONFIG|stop|kill" >&2; exit 2 ;;
esac
