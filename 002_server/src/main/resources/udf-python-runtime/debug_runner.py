"""Runs a Python UDF class on input_rows.jsonl in the current dir; one JSON line per output row or row error."""
import importlib.util
import json
import os
import sys
import traceback

sys.path.insert(0, os.path.dirname(os.path.realpath(__file__)))
sys.path.insert(0, os.path.abspath("site-packages"))


def emit(obj):
    print(json.dumps(obj, default=str), flush=True)


def main(class_name):
    spec = importlib.util.spec_from_file_location("user_udf", "user_udf.py")
    mod = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(mod)
    cls = getattr(mod, class_name)
    with open("input_rows.jsonl", encoding="utf-8") as f:
        rows = [json.loads(line)["args"] for line in f if line.strip()]
    inst = cls()
    if hasattr(inst, "process"):
        for n, args in enumerate(rows, 1):
            inst._rows = []
            try:
                inst.process(*args)
            except Exception:
                emit({"type": "row-error", "line": n, "error": traceback.format_exc()})
                continue
            for out in inst._rows:
                emit({"type": "row", "line": n, "value": out})
    elif hasattr(inst, "new_buffer"):
        buf = inst.new_buffer()
        for n, args in enumerate(rows, 1):
            try:
                inst.iterate(buf, *args)
            except Exception:
                emit({"type": "row-error", "line": n, "error": traceback.format_exc()})
        emit({"type": "row", "line": 0, "value": inst.terminate(buf)})
    else:
        for n, args in enumerate(rows, 1):
            try:
                emit({"type": "row", "line": n, "value": inst.evaluate(*args)})
            except Exception:
                emit({"type": "row-error", "line": n, "error": traceback.format_exc()})


if __name__ == "__main__":
    main(sys.argv[1])
