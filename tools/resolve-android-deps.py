#!/usr/bin/env python3
"""Resolve an Android dependency graph the way Gradle does, and write it as a flat Maven POM.

Why: Maven cannot resolve androidx/KMP graphs itself:
  * their POMs pin each other with hard ranges like [1.9.0,1.9.0] that conflict
    ("Could not resolve version conflict among ..."), and
  * they name AAR-only modules without <type>aar</type>, so Maven asks for a .jar that
    does not exist.
This script reads Gradle module metadata (.module, JSON) where a module has it and the
POM otherwise, picks the highest requested version of every module (Gradle's rule,
BOM/platform constraints included), and writes every module of the closure as one direct
dependency with its real type (aar or jar) and <exclusions>*:*</exclusions>, so Maven then
only downloads files and never resolves a graph.

Every file is fetched with Maven itself (mvn dependency:resolve on a generated POM, one call
per round), so settings, mirrors and the local repository are Maven's own.

Input (deps file), one entry a line:
    bom  group:artifact:version          # platform: its managed versions become constraints
    main group:artifact[:version]        # runtime classpath of the app
    test group:artifact[:version]        # extra for the test classpath
    force group:artifact:version         # take exactly this version, whoever asks for another
    exclude group:artifact               # never take this module (e.g. org.robolectric:android-all*)
    intransitive group:artifact          # take this module but not its dependencies (Gradle isTransitive=false)
Output: a POM (packaging pom) with the flat <dependencies>, meant to be used as <parent>.
"""
import hashlib, json, os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
from collections import defaultdict

M2 = os.environ.get("M2_REPO") or os.path.expanduser("~/.m2/repository")
MVN = os.environ.get("MVN", "mvn")
NS = "{http://maven.apache.org/POM/4.0.0}"

# ---------------------------------------------------------------- versions
def vkey(v):
    parts = re.findall(r"\d+|[A-Za-z]+", v)
    key = []
    qual = {"alpha": -4, "a": -4, "beta": -3, "b": -3, "milestone": -2, "m": -2, "rc": -1, "cr": -1, "snapshot": -0.5,
            "ga": 0, "final": 0, "release": 0}
    for p in parts:
        if p.isdigit():
            key.append((1, int(p)))
        else:
            key.append((0, qual.get(p.lower(), -5)))
    key.append((0.5, 0))  # "1.0" > "1.0-rc1"
    return key

def vmax(vs):
    return max(vs, key=vkey)

def parse_req(v):
    """A Maven/Gradle version spec -> one concrete version (ranges: the exact or lower bound)."""
    if v is None:
        return None
    if isinstance(v, dict):
        v = v.get("strictly") or v.get("requires") or v.get("prefers")
        if v is None:
            return None
    v = v.strip()
    if v and v[0] in "[(":
        inner = v[1:-1]
        lo, _, hi = inner.partition(",")
        return (lo or hi).strip()
    return v

# ---------------------------------------------------------------- fetching with Maven
def path_of(g, a, v, ext, classifier=None):
    c = f"-{classifier}" if classifier else ""
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}{c}.{ext}")

def fetch(items):
    """items: set of (g,a,v,ext). Download the missing ones with one mvn call."""
    missing = sorted({i for i in items if not os.path.exists(path_of(*i))})
    if not missing:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{e}</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n"
        for g, a, v, e in missing)
    pom = ('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
           '<groupId>tmp</groupId><artifactId>fetch</artifactId><version>1</version><packaging>pom</packaging>'
           f"<dependencies>{deps}</dependencies></project>")
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write(pom)
        cmd = [MVN, "-B", "-q", "-f", os.path.join(d, "pom.xml"),
               "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"]
        if os.environ.get("M2_REPO"):
            cmd.append("-Dmaven.repo.local=" + M2)
        print(f"  fetching {len(missing)} files with mvn", file=sys.stderr)
        r = subprocess.run(cmd, capture_output=True, text=True)
        if r.returncode != 0:
            print(r.stdout[-4000:], r.stderr[-2000:], file=sys.stderr)
            raise SystemExit("mvn fetch failed")

# ---------------------------------------------------------------- metadata
class Meta:
    def __init__(self):
        self.deps = []          # (g, a, version, is_platform)
        self.constraints = []   # (g, a, version)
        self.files = []         # extensions of the artifact files ("aar"/"jar")
        self.redirect = None

_pom_cache = {}
def read_pom(g, a, v):
    k = (g, a, v)
    if k not in _pom_cache:
        _pom_cache[k] = ET.parse(path_of(g, a, v, "pom")).getroot()
    return _pom_cache[k]

def gradle_published(g, a, v):
    with open(path_of(g, a, v, "pom"), encoding="utf-8", errors="replace") as f:
        return "published-with-gradle-metadata" in f.read()

ANDROID_PREF = [("androidJvm", "android"), ("jvm", "android"), (None, "android"), ("androidJvm", None),
                ("jvm", "standard-jvm"), ("jvm", None), (None, "standard-jvm"), (None, None)]

def pick_variant(mod, want_category="library"):
    cands = []
    for var in mod.get("variants", []):
        at = var.get("attributes", {})
        if at.get("org.gradle.category", "library") != want_category:
            continue
        if at.get("org.gradle.usage") not in ("java-runtime", "kotlin-runtime"):
            continue
        if at.get("org.gradle.docstype"):
            continue
        # Android library variants published per build type (e.g. multiplatform-settings): take release
        if at.get("com.android.build.api.attributes.BuildTypeAttr", "release") != "release":
            continue
        cands.append(var)
    if not cands:
        return None
    def rank(var):
        at = var.get("attributes", {})
        key = (at.get("org.jetbrains.kotlin.platform.type"), at.get("org.gradle.jvm.environment"))
        for i, (p, e) in enumerate(ANDROID_PREF):
            if (p is None or key[0] == p) and (e is None or key[1] == e):
                if p is None and key[0] not in (None, "jvm", "androidJvm"):
                    continue
                return i
        return 99
    cands.sort(key=rank)
    return cands[0] if rank(cands[0]) < 99 else None

def meta_from_module(g, a, v):
    mod = json.load(open(path_of(g, a, v, "module")))
    m = Meta()
    var = pick_variant(mod) or pick_variant(mod, "platform")
    if var is None:
        return m
    if "available-at" in var:
        r = var["available-at"]
        m.redirect = (r["group"], r["module"], r["version"])
        m.deps.append((r["group"], r["module"], r["version"], False))
        return m
    for d in var.get("dependencies", []):
        is_plat = d.get("attributes", {}).get("org.gradle.category") in ("platform", "enforced-platform")
        ver = parse_req(d.get("version"))  # None: the version comes from a platform (BOM) constraint
        m.deps.append((d["group"], d["module"], ver, is_plat))
    for c in var.get("dependencyConstraints", []):
        ver = parse_req(c.get("version"))
        if ver:
            m.constraints.append((c["group"], c["module"], ver))
    for f in var.get("files", []):
        m.files.append(f["url"].rsplit(".", 1)[-1])
    return m

def pom_props(root, g, a, v, depth=0):
    """properties + dependencyManagement of a POM and its parents (imports ignored)."""
    props, mgmt = {}, {}
    par = root.find(NS + "parent")
    if par is not None and depth < 8:
        pg, pa, pv = (par.findtext(NS + x) for x in ("groupId", "artifactId", "version"))
        fetch({(pg, pa, pv, "pom")})
        pp, pm = pom_props(read_pom(pg, pa, pv), pg, pa, pv, depth + 1)
        props.update(pp); mgmt.update(pm)
    props.update({"project.version": v, "project.groupId": g, "version": v, "pom.version": v})
    pe = root.find(NS + "properties")
    if pe is not None:
        for c in pe:
            props[c.tag.replace(NS, "")] = (c.text or "").strip()
    for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency"):
        mgmt[(d.findtext(NS + "groupId"), d.findtext(NS + "artifactId"))] = d.findtext(NS + "version")
    return props, mgmt

def interp(s, props):
    for _ in range(5):
        if not s or "${" not in s:
            break
        s = re.sub(r"\$\{([^}]+)\}", lambda mm: props.get(mm.group(1), mm.group(0)), s)
    return s

def meta_from_pom(g, a, v):
    root = read_pom(g, a, v)
    m = Meta()
    props, mgmt = pom_props(root, g, a, v)
    packaging = root.findtext(NS + "packaging") or "jar"
    if packaging in ("jar", "bundle", "aar"):
        m.files.append("aar" if packaging == "aar" else "jar")
    if packaging == "pom":  # a BOM used as a platform: its managed versions are constraints
        for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency"):
            cg, ca = interp(d.findtext(NS + "groupId"), props), interp(d.findtext(NS + "artifactId"), props)
            cv = parse_req(interp(d.findtext(NS + "version"), props))
            if cv and "${" not in cv and (d.findtext(NS + "scope") or "") != "import":
                m.constraints.append((cg, ca, cv))
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        scope = d.findtext(NS + "scope") or "compile"
        if scope not in ("compile", "runtime") or (d.findtext(NS + "optional") or "").strip() == "true":
            continue
        dg, da = interp(d.findtext(NS + "groupId"), props), interp(d.findtext(NS + "artifactId"), props)
        dv = interp(d.findtext(NS + "version") or mgmt.get((dg, da)), props)
        dv = parse_req(dv)
        if not dv or "${" in dv:
            print(f"  warn: no version for {dg}:{da} in {g}:{a}:{v}", file=sys.stderr)
            continue
        m.deps.append((dg, da, dv, False))
    return m

_meta = {}
def load_meta(nodes):
    """nodes: set of (g,a,v). Fetch POMs (+ .module where Gradle published one) in batches."""
    todo = [n for n in nodes if n not in _meta]
    fetch({(g, a, v, "pom") for g, a, v in todo})
    fetch({(g, a, v, "module") for g, a, v in todo if gradle_published(g, a, v)})
    for g, a, v in todo:
        if os.path.exists(path_of(g, a, v, "module")):
            _meta[(g, a, v)] = meta_from_module(g, a, v)
        else:
            _meta[(g, a, v)] = meta_from_pom(g, a, v)

def bom_constraints(g, a, v):
    fetch({(g, a, v, "pom")})
    root = read_pom(g, a, v)
    props, _ = pom_props(root, g, a, v)
    out = []
    for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency"):
        out.append((interp(d.findtext(NS + "groupId"), props), interp(d.findtext(NS + "artifactId"), props),
                    parse_req(interp(d.findtext(NS + "version"), props))))
    return out

# ---------------------------------------------------------------- resolution
FORCED = {}
INTRANSITIVE = set()  # (g, a) whose dependencies are not followed

def resolve(roots, platform_constraints, excluded):
    """roots: list of (g,a,v). Returns {(g,a): version} of the closure, Gradle style."""
    sel = {}
    for g, a, v in roots:
        sel[(g, a)] = vmax([sel[(g, a)], v]) if (g, a) in sel else v
    for it in range(50):
        req = defaultdict(list)
        cons = defaultdict(list)
        for g, a, v in roots:
            req[(g, a)].append(v)
        for g, a, v in platform_constraints:
            cons[(g, a)].append(v)
        seen = set()
        frontier = [(g, a) for g, a, _ in roots]
        pending = []  # modules named without a version, waiting for a platform constraint
        while frontier or pending:
            still = []
            for ga in pending:
                if ga in sel or cons.get(ga):
                    if ga not in sel:
                        sel[ga] = vmax(cons[ga])
                    frontier.append(ga)
                else:
                    still.append(ga)
            if not frontier:
                for ga in still:
                    print(f"  warn: no version for {ga[0]}:{ga[1]}", file=sys.stderr)
                break
            pending = still
            load_meta({(g, a, sel[(g, a)]) for g, a in frontier})
            nxt = []
            for ga in frontier:
                if ga in seen:
                    continue
                seen.add(ga)
                m = _meta[(ga[0], ga[1], sel[ga])]
                for dg, da, dv, plat in ([] if ga in INTRANSITIVE else m.deps):
                    if any(re.fullmatch(x, f"{dg}:{da}") for x in excluded):
                        continue
                    if dv is None:
                        if (dg, da) not in seen and (dg, da) not in pending:
                            pending.append((dg, da))
                        continue
                    req[(dg, da)].append(dv)
                    if (dg, da) not in sel:
                        sel[(dg, da)] = dv
                    if (dg, da) not in seen:
                        nxt.append((dg, da))
                for cg, ca, cv in m.constraints:
                    cons[(cg, ca)].append(cv)
            frontier = nxt
        new = {}
        for ga in seen:
            cands = req[ga] + cons.get(ga, [])
            new[ga] = FORCED.get(ga) or (vmax(cands) if cands else sel[ga])
        changed = {ga for ga in seen if new[ga] != sel.get(ga)}
        print(f"round {it}: {len(seen)} modules, {len(changed)} changed", file=sys.stderr)
        sel = new
        if not changed:
            return sel
    raise SystemExit("no fixpoint")

def main():
    deps_file, out_pom = sys.argv[1], sys.argv[2]
    boms, main_roots, test_roots, excluded = [], [], [], []
    for line in open(deps_file):
        line = line.split("#", 1)[0].strip()
        if not line:
            continue
        kind, coord = line.split()
        parts = coord.split(":")
        if kind == "exclude":
            excluded.append(coord.replace(".", r"\.").replace("*", ".*"))
            continue
        if kind == "intransitive":
            INTRANSITIVE.add((parts[0], parts[1]))
            continue
        if kind == "force":
            FORCED[(parts[0], parts[1])] = parts[2]
            continue
        if kind == "bom":
            boms.append(tuple(parts))
            continue
        (main_roots if kind == "main" else test_roots).append(parts)
    plat = []
    for g, a, v in boms:
        plat += bom_constraints(g, a, v)
    bomv = {(g, a): v for g, a, v in plat}
    def fill(roots):
        out = []
        for p in roots:
            if len(p) == 2:
                if tuple(p) not in bomv:
                    raise SystemExit(f"no version for {':'.join(p)} and no BOM names it")
                p = [p[0], p[1], bomv[tuple(p)]]
            out.append(tuple(p))
        return out
    main_roots, test_roots = fill(main_roots), fill(test_roots)
    main_sel = resolve(main_roots, plat, excluded)
    test_sel = resolve(main_roots + test_roots, plat, excluded)
    # the test classpath must not change main's versions (Gradle would align them; we report it)
    for ga, v in main_sel.items():
        if ga in test_sel and test_sel[ga] != v:
            print(f"note: test graph wants {ga[0]}:{ga[1]}:{test_sel.get(ga)}, main has {v}; taking the test one",
                  file=sys.stderr)
    rows = []
    for ga, v in sorted(test_sel.items()):
        m = _meta.get((ga[0], ga[1], v))
        if m is None:
            load_meta({(ga[0], ga[1], v)}); m = _meta[(ga[0], ga[1], v)]
        if not m.files:
            continue  # pom-only / redirect / platform
        ext = "aar" if "aar" in m.files else "jar"
        scope = "compile" if ga in main_sel else "test"
        rows.append((ga[0], ga[1], v, ext, scope))
    fetch({(g, a, v, e) for g, a, v, e, _ in rows})
    n_aar = sum(1 for r in rows if r[3] == "aar")
    n_aar_main = sum(1 for r in rows if r[3] == "aar" and r[4] == "compile")
    body = "".join(
        f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        + (f"<type>{e}</type>" if e != "jar" else "") + (f"<scope>{s}</scope>" if s != "compile" else "")
        + "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n"
        for g, a, v, e, s in rows)
    with open(out_pom, "w") as f:
        f.write(f"""<?xml version="1.0" encoding="UTF-8"?>
<!-- GENERATED by tools/resolve-android-deps.py from {os.path.basename(deps_file)}: do not edit.
     source-sha1: {hashlib.sha1(open(deps_file, "rb").read()).hexdigest()}
     {len(rows)} modules: {n_aar} AARs ({n_aar_main} main, {n_aar - n_aar_main} test-only), {len(rows) - n_aar} jars. -->
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>com.fenridor.music</groupId>
  <artifactId>android-deps</artifactId>
  <version>1</version>
  <packaging>pom</packaging>
  <dependencies>
{body}  </dependencies>
</project>
""")
    print(f"wrote {out_pom}: {len(rows)} modules, {n_aar} AARs ({n_aar_main} main)", file=sys.stderr)

if __name__ == "__main__":
    main()
