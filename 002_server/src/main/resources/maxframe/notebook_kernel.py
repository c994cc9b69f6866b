# Notebook kernel driver: reads one JSON request a line on stdin ({"code": ...}), runs the code in
# one shared namespace and writes JSON events a line on stdout (stdout, stderr, metadata, done).
import json
import signal
import sys
import traceback

_out = sys.stdout


def emit(event, **data):
    data["event"] = event
    _out.write(json.dumps(data, default=str) + "\n")
    _out.flush()


class _Lines:
    def __init__(self, name):
        self.name = name
        self.buf = ""

    def write(self, text):
        self.buf += text
        while "\n" in self.buf:
            line, self.buf = self.buf.split("\n", 1)
            emit(self.name, line=line)
        return len(text)

    def flush(self):
        if self.buf:
            emit(self.name, line=self.buf)
            self.buf = ""

    def isatty(self):
        return False


sys.stdout = _Lines("stdout")
sys.stderr = _Lines("stderr")
# SIGINT cancels the running cell, even when the server was started with SIGINT ignored.
signal.signal(signal.SIGINT, signal.default_int_handler)
sys.modules["__maxframe_kernel__"] = sys.modules[__name__]
namespace = {"__name__": "__main__"}

while True:
    try:
        raw = sys.stdin.readline()
    except KeyboardInterrupt:
        continue
    if not raw:
        break
    request = json.loads(raw)
    status, error = "ok", None
    try:
        exec(compile(request["code"], request.get("name") or "<cell>", "exec"), namespace)
    except KeyboardInterrupt:
        status = "cancelled"
    except BaseException as e:
        status, error = "error", "%s: %s" % (type(e).__name__, e)
        traceback.print_exc()
    sys.stdout.flush()
    sys.stderr.flush()
    emit("done", status=status, error=error)
