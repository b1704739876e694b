#!/usr/bin/env python3
"""Writes build-sources.txt anew: the largest part of src/main/java that compiles.

    python3 tools/build-list.py [--start LIST]      (from the repository's root; about 1-2 minutes a round)

Starts from the .kt files that a whole-tree compile finds no error in, plus every .java file (or from LIST),
builds that list, drops the files the compilers name in errors, wipes the compiled classes (stale classes of
dropped files would hide errors) and builds again, until the build passes. Uses its own build folder.
"""
import argparse, os, re, subprocess

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src/main/java")
BUILD = os.path.join(ROOT, "target/build-list")
LIST = os.path.join(BUILD, "list.txt")
ERR = re.compile(r"^\[ERROR\] (?:file://)?(/\S+?\.(?:kt|java))[:\[]")

def mvn(args, log):
    with open(log, "w") as out:
        return subprocess.run(["mvn", "-B", "-o", "-Pwhole-tree", "compile", f"-Dbuild.dir={BUILD}"] + args,
                              cwd=ROOT, stdout=out, stderr=subprocess.STDOUT).returncode

def failing(log):
    bad = set()
    for line in open(log, errors="replace"):
        m = ERR.match(line)
        if m and "/main-src/" in m.group(1):
            bad.add(m.group(1).split("/main-src/", 1)[1])
    return bad

def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--start", help="a list to start from instead of a whole-tree compile")
    a = ap.parse_args()
    os.makedirs(BUILD, exist_ok=True)
    files = {os.path.relpath(os.path.join(r, f), SRC) for r, _, fs in os.walk(SRC) for f in fs if f.endswith((".kt", ".java"))}
    if a.start:
        import glob
        entries = [l.split("#", 1)[0].strip() for l in open(a.start)]
        files = {os.path.relpath(m, SRC) for e in entries if e for m in glob.glob(os.path.join(SRC, e), recursive=True)
                 if m.endswith((".kt", ".java"))}
    else:
        mvn([], os.path.join(BUILD, "whole-tree.log"))
        files -= {f for f in failing(os.path.join(BUILD, "whole-tree.log")) if f.endswith(".kt")}
    for round_ in range(60):
        open(LIST, "w").write("\n".join(sorted(files)) + "\n")
        subprocess.run(["rm", "-rf", os.path.join(BUILD, "classes")])
        log = os.path.join(BUILD, f"round-{round_}.log")
        rc = mvn([f"-Dsources.list={LIST}"], log)
        bad = failing(log)
        print(f"round {round_}: {len(files)} files, {len(bad)} with errors", flush=True)
        if rc == 0:
            break
        if not bad:
            raise SystemExit(f"the build failed without naming a file: {log}")
        files -= bad
    head = [l for l in open(os.path.join(ROOT, "build-sources.txt")) if l.startswith("#")]
    with open(os.path.join(ROOT, "build-sources.txt"), "w") as out:
        out.writelines(head)
        out.write("\n".join(sorted(files)) + "\n")
    print(f"build-sources.txt: {len(files)} files")

if __name__ == "__main__":
    main()
