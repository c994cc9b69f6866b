"""Looks up MaxFrame operators in the skill's references: search QUERY [--name-only] | info QUERY [--section S]."""
import argparse
import pathlib
import re
import sys

REFS = pathlib.Path(__file__).resolve().parent.parent / "references"


def operators():
    ops = {}
    for path in sorted(REFS.glob("*.md")):
        name = None
        for line in path.read_text(encoding="utf-8").splitlines():
            m = re.match(r"^###\s+(\S+)", line)
            if m:
                name = m.group(1)
                ops[name] = []
            elif line.startswith("#"):
                name = None
            elif name:
                ops[name].append(line)
    return {k: "\n".join(v).strip() for k, v in ops.items()}


def main():
    p = argparse.ArgumentParser()
    p.add_argument("action", choices=["search", "info"])
    p.add_argument("query")
    p.add_argument("--name-only", action="store_true")
    p.add_argument("--section")
    a = p.parse_args()
    ops = operators()
    q = a.query.lower()
    if a.action == "search":
        hits = [n for n, text in ops.items() if q in n.lower() or q in text.lower()]
        for n in hits:
            print(n if a.name_only else n + ": " + ops[n].splitlines()[0] if ops[n] else n)
        return 0 if hits else 1
    text = ops.get(a.query)
    if text is None:
        print("operator not found: " + a.query, file=sys.stderr)
        return 1
    if a.section and a.section.lower() not in text.lower():
        print("section not found: " + a.section, file=sys.stderr)
        return 1
    print("### " + a.query + "\n" + text)
    return 0


if __name__ == "__main__":
    sys.exit(main())
