#!/usr/bin/env python3
# Stand-in for the Python dependency-graph script the agent's PIP collector runs
# (python depy-<v>.py --out <file> [-r <requirements>] [--system-site-packages]
# [--use-system-pip] <project root>). A run puts it at ~/.srcclr/depy/depy-<v>.py and sets
# SRCCLR_DEPY_VERSION=<v>, so nothing is downloaded. It installs nothing: it reads the requirements
# file(s) and setup.py it is given and writes the graph JSON {"graphs":[G]} of the project and the
# requirements it names (their pinned versions; no transitive dependencies).
# Python 3.8+, standard library only.
"""Writes the dependency graph of a Python project as graph JSON."""

import argparse
import ast
import json
import os
import re

DEFAULT_FILES = ("requirements.txt", "requirements-dev.txt", "dev-requirements.txt")
REQUIREMENT = re.compile(r"^([A-Za-z0-9][A-Za-z0-9._-]*)\s*(\[[^\]]*\])?\s*(?:===?\s*([^\s,;]+))?")


def graph(name, version, directs, filename, line):
    coords = {"coordinateType": "PYPI", "coordinate1": name, "coordinate2": None,
              "version": version, "scope": None, "platform": None}
    return {"coords": coords, "directs": directs, "filename": filename,
            "lineNumber": line, "sha1": None, "sha2": None, "bytecodeHash": None}


def requirement(text, filename, line):
    """The graph of one requirement ("name[extras] ==version ; marker"), or None."""
    m = REQUIREMENT.match(text.split(";", 1)[0].strip())
    return graph(m.group(1), m.group(3), [], filename, line) if m else None


def read_requirements(path, root, done):
    """Graphs of one requirements file, following -r includes."""
    path = os.path.abspath(path)
    if path in done:
        return []
    done.add(path)
    result = []
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = re.sub(r"(^|\s)#.*$", "", line).strip()
            include = re.match(r"^(-r|--requirement)[\s=]+(\S+)", line)
            if include:
                result.extend(read_requirements(os.path.join(os.path.dirname(path), include.group(2)), root, done))
            elif line and not line.startswith(("-", ".", "/")) and "://" not in line:
                g = requirement(line, os.path.relpath(path, root), number)
                if g is not None:
                    result.append(g)
    return result


def read_setup(path, root):
    """(name, version, graphs) from the literal arguments of setup(...); setup.py is not run."""
    with open(path, encoding="utf-8") as f:
        tree = ast.parse(f.read(), path)
    for node in ast.walk(tree):
        if isinstance(node, ast.Call) and getattr(node.func, "id", getattr(node.func, "attr", None)) == "setup":
            kw = {k.arg: k.value for k in node.keywords if k.arg}
            literal = lambda key: kw[key].value if isinstance(kw.get(key), ast.Constant) else None
            requires = kw.get("install_requires")
            graphs = [requirement(e.value, os.path.relpath(path, root), e.lineno)
                      for e in (requires.elts if isinstance(requires, (ast.List, ast.Tuple)) else [])
                      if isinstance(e, ast.Constant) and isinstance(e.value, str)]
            return literal("name"), literal("version"), [g for g in graphs if g is not None]
    return None, None, []


def main():
    parser = argparse.ArgumentParser(description="Writes the dependency graph of a Python project.")
    parser.add_argument("--out", required=True)
    parser.add_argument("-r", "--requirement", action="append", default=[])
    parser.add_argument("--system-site-packages", action="store_true")
    parser.add_argument("--use-system-pip", action="store_true")
    parser.add_argument("project", nargs="?", default=os.getcwd())
    args = parser.parse_args()

    root = os.path.abspath(args.project)
    files = args.requirement or [os.path.join(root, n) for n in DEFAULT_FILES if os.path.isfile(os.path.join(root, n))]
    setup_py = os.path.join(root, "setup.py")
    name, version, directs = read_setup(setup_py, root) if os.path.isfile(setup_py) else (None, None, [])
    done = set()
    for path in files:
        directs.extend(read_requirements(path, root, done))

    top_file = setup_py if os.path.isfile(setup_py) else os.path.abspath(files[0])
    top = graph(name or os.path.basename(root), version, directs, os.path.relpath(top_file, root), None)
    with open(args.out, "w", encoding="utf-8") as f:
        json.dump({"graphs": [top]}, f)


if __name__ == "__main__":
    main()
