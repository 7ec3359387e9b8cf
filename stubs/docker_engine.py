#!/usr/bin/env python3
"""A small Docker Engine API stand-in for iManager's tests and local runs. It is not Docker: it runs nothing.

It answers the Engine API calls iManager makes (docker-java 3.0.x and plain HTTP, with or without a /v1.xx prefix)
from in-memory state: images, containers (state, config, an in-memory file system, logs, simulated load), volumes,
networks, execs (a handful of shell commands), and a one-node swarm whose services and tasks are created by the
docker CLI commands iManager runs through exec in its own container. A registry's GET /v2/ answers on a second port.
While an iServer or iPortal container runs, its published TCP ports answer HTTP on 127.0.0.1 (200, an empty JSON
list; POST .../services/security/tokens.json gives a token for the GIS server's account, 401 for another), as its GIS
server would.

Stub-only endpoints: GET /stub/state (all state as JSON), POST /stub/containers/{id}/load {"cpu": 85} (percent of
each CPU the container may use; optional "memory" percent of its limit, "rx"/"tx" bytes per second).

Only the Python 3.11 standard library is used.  Usage: docker_engine.py [--port 2375] [--bind 127.0.0.1]
[--registry-port 5001] [--images a:tag,b:tag] [--ncpu N] [--memory BYTES] [--iserver-user admin]
[--iserver-password iserver]
"""

import argparse
import base64
import hashlib
import io
import ipaddress
import json
import os
import posixpath
import re
import secrets
import shlex
import socket
import string
import sys
import tarfile
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

SERVER_VERSION = "17.06.2-ce"
API_VERSION = "1.30"
MIN_API_VERSION = "1.12"
ZERO_TIME = "0001-01-01T00:00:00Z"
DEFAULT_IMAGES = ("supermap/iserver:latest,supermap/iportal:latest,stilliard/pure-ftpd:latest,nginx:latest,"
                  "osixia/keepalived:latest,zabbix/zabbix-proxy-sqlite3:latest,supermap/imanager:latest")
PATH_DIRS = ("/usr/local/sbin", "/usr/local/bin", "/usr/sbin", "/usr/bin", "/sbin", "/bin")
BASE_BINARIES = ("/bin/bash", "/bin/sh", "/bin/cat", "/bin/ls", "/bin/mkdir", "/bin/rm", "/bin/echo", "/bin/sed",
                 "/usr/bin/test", "/usr/bin/wc", "/sbin/ip")
NGINX_CONF = (b"user  nginx;\nworker_processes  1;\nerror_log  /var/log/nginx/error.log warn;\n"
              b"pid        /var/run/nginx.pid;\nevents {\n    worker_connections  1024;\n}\nhttp {\n"
              b"    include       /etc/nginx/mime.types;\n    default_type  application/octet-stream;\n"
              b"    access_log  /var/log/nginx/access.log;\n    keepalive_timeout  65;\n"
              b"    include /etc/nginx/conf.d/*.conf;\n}\n")
NGINX_DEFAULT = (b"server {\n    listen       80;\n    server_name  localhost;\n    location / {\n"
                 b"        root   /usr/share/nginx/html;\n        index  index.html index.htm;\n    }\n}\n")
ISERVER_SYSTEM = (b'<?xml version="1.0" encoding="UTF-8"?>\n<server>\n    <cluster>\n        <enabled>false</enabled>\n'
                  b'        <useLocal>false</useLocal>\n    </cluster>\n    <controllable>\n'
                  b'        <enabled>false</enabled>\n    </controllable>\n    <reporters/>\n</server>\n')
# images whose running containers answer HTTP on their published TCP ports (the GIS servers)
SERVING_IMAGES = ("iserver", "iportal")
# image profiles, chosen by a word in the repository name: exposed ports, files ("path/" = directory), Cmd
PROFILES = (
    ("nginx", ["80/tcp"], {"/etc/nginx/nginx.conf": NGINX_CONF, "/etc/nginx/conf.d/default.conf": NGINX_DEFAULT,
                           "/etc/nginx/mime.types": b"types {\n    text/html  html;\n}\n",
                           "/var/log/nginx/error.log": b"", "/var/log/nginx/access.log": b"",
                           "/usr/sbin/nginx": None}, ["nginx", "-g", "daemon off;"]),
    ("imanager", ["8390/tcp"], {"/etc/imanager/docker/docker": None,
                                "/etc/imanager/imanager_config/appSet/multi-node/": None}, ["/start.sh"]),
    ("iserver", ["8090/tcp"], {"/etc/icloud/SuperMapiServer/webapps/iserver/WEB-INF/iserver-system.xml":
                               ISERVER_SYSTEM}, ["/start.sh"]),
    ("iportal", ["8190/tcp"], {"/etc/icloud/SuperMapiPortal/webapps/iportal/WEB-INF/": None}, ["/start.sh"]),
    ("ftp", ["21/tcp"] + ["%d/tcp" % p for p in range(30000, 30010)], {"/home/ftpusers/": None},
     ["/run.sh", "-l", "puredb:/etc/pure-ftpd/pureftpd.pdb", "-E", "-j", "-R"]),
    ("keepalived", [], {"/etc/keepalived/keepalived.conf": b"", "/usr/sbin/keepalived": None}, ["/init.sh"]),
    ("zabbix", ["10051/tcp"], {"/etc/zabbix/zabbix_proxy.conf": b""}, ["/usr/sbin/zabbix_proxy", "-f"]),
)


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def now_str(t=None):
    t = time.time() if t is None else t
    dt = datetime.fromtimestamp(t, timezone.utc)
    return dt.strftime("%Y-%m-%dT%H:%M:%S.") + "%09dZ" % int((t % 1) * 1e9)


def human_duration(seconds):
    s = int(seconds)
    if s < 1:
        return "Less than a second"
    if s == 1:
        return "1 second"
    if s < 60:
        return "%d seconds" % s
    m = s // 60
    if m == 1:
        return "About a minute"
    if m < 60:
        return "%d minutes" % m
    h = int(seconds / 3600 + 0.5)
    if h == 1:
        return "About an hour"
    if h < 48:
        return "%d hours" % h
    if h < 24 * 7 * 2:
        return "%d days" % (h // 24)
    if h < 24 * 30 * 2:
        return "%d weeks" % (h // 24 // 7)
    if h < 24 * 365 * 2:
        return "%d months" % (h // 24 // 30)
    return "%d years" % (int(seconds / 3600) // 24 // 365)


def swarm_id():
    return "".join(secrets.choice(string.ascii_lowercase + string.digits) for _ in range(25))


def lasting_id(name):
    """The Id of a container the engine starts with: the same at each start, as a Docker engine keeps its
    containers across restarts, so what iManager stored about them (the built-in nginx node) still holds."""
    return hashlib.sha256(("container/" + name).encode()).hexdigest()


def truthy(value):
    return str(value).lower() in ("1", "true", "yes")


def parse_ref(ref):
    """'nginx' -> ('nginx', 'latest'); 'docker.io/library/nginx:1' -> ('nginx', '1'); keeps registry hosts."""
    name, tag = ref.strip().split("@", 1)[0], "latest"
    slash = name.rfind("/")
    colon = name.rfind(":")
    if colon > slash:
        name, tag = name[:colon], name[colon + 1:]
    for prefix in ("docker.io/library/", "docker.io/", "library/"):
        if name.startswith(prefix):
            name = name[len(prefix):]
    if name != name.lower():
        raise ApiError(400, "invalid reference format: repository name must be lowercase")
    if not re.fullmatch(r"[a-z0-9]+(?:[._-]+[a-z0-9]+)*(?::\d+)?(?:/[a-z0-9]+(?:[._-]+[a-z0-9]+)*)*", name) \
            or not re.fullmatch(r"[\w][\w.-]{0,127}", tag):
        raise ApiError(400, "invalid reference format")
    return name, tag


def port_key(key):
    return key if "/" in key else key + "/tcp"


def read_filters(query):
    raw = query.get("filters", [""])[0]
    if not raw:
        return {}
    try:
        data = json.loads(raw)
    except ValueError:
        raise ApiError(400, "invalid filter: " + raw)
    out = {}
    for key, val in (data or {}).items():
        if isinstance(val, dict):
            out[key] = [k for k, v in val.items() if v]
        elif isinstance(val, list):
            out[key] = [str(v) for v in val]
        else:
            out[key] = [str(val)]
    return out


def check_filters(filters, allowed):
    for key in filters:
        if key not in allowed:
            raise ApiError(400, "Invalid filter '%s'" % key)


def valid_regex(text):
    try:
        re.compile(text)
        return True
    except re.error:
        return False


def labels_match(labels, wanted):
    labels = labels or {}
    for item in wanted:
        key, eq, val = item.partition("=")
        if key not in labels or (eq and labels[key] != val):
            return False
    return True


# ------------------------------------------------------------------------------------------------------------------
# in-memory file systems: a Store maps a relative path ("" = its root) to {"dir", "data", "mode", "mtime"}

def new_store():
    return {"": {"dir": True, "data": b"", "mode": 0o755, "mtime": time.time()}}


def copy_store(store):
    return {k: dict(v) for k, v in store.items()}


def store_parent_dirs(store, rel):
    parts = rel.split("/")
    for i in range(1, len(parts)):
        p = "/".join(parts[:i])
        if p not in store:
            store[p] = {"dir": True, "data": b"", "mode": 0o755, "mtime": time.time()}


def seed_files(store, files):
    for path, data in files.items():
        rel = path.strip("/")
        store_parent_dirs(store, rel)
        if path.endswith("/"):
            store[rel] = {"dir": True, "data": b"", "mode": 0o755, "mtime": time.time()}
        else:
            exe = data is None
            store[rel] = {"dir": False, "data": b"#!stub-binary\n" if exe else data,
                          "mode": 0o755 if exe else 0o644, "mtime": time.time()}


class FileSystem:
    """A container's view: its root store plus volume/bind stores mounted at absolute paths."""

    def __init__(self, root, mounts):
        self.root = root
        self.mounts = sorted(mounts, key=lambda m: -len(m[0]))

    @staticmethod
    def norm(path, cwd="/"):
        return posixpath.normpath(posixpath.join(cwd, path)).replace("//", "/")

    def locate(self, path):
        for dest, store in self.mounts:
            if path == dest or path.startswith(dest + "/"):
                return store, path[len(dest):].strip("/")
        return self.root, path.strip("/")

    def get(self, path):
        store, rel = self.locate(path)
        return store.get(rel)

    def children(self, path):
        store, rel = self.locate(path)
        prefix = rel + "/" if rel else ""
        names = {k[len(prefix):] for k in store if k and k.startswith(prefix) and "/" not in k[len(prefix):]}
        names.update(posixpath.basename(d) for d, _ in self.mounts if posixpath.dirname(d) == path and d != path)
        return sorted(names)

    def mkdir(self, path, parents):
        node = self.get(path)
        if node is not None:
            return None if parents and node["dir"] else "File exists"
        parent = self.get(posixpath.dirname(path))
        if parent is None and not parents:
            return "No such file or directory"
        if parent is not None and not parent["dir"]:
            return "Not a directory"
        store, rel = self.locate(path)
        if parents:
            store_parent_dirs(store, rel)
        store[rel] = {"dir": True, "data": b"", "mode": 0o755, "mtime": time.time()}
        return None

    def write(self, path, data, mode=0o644, is_dir=False):
        store, rel = self.locate(path)
        store_parent_dirs(store, rel)
        if is_dir:
            if not store.get(rel, {}).get("dir"):
                store[rel] = {"dir": True, "data": b"", "mode": mode, "mtime": time.time()}
        else:
            store[rel] = {"dir": False, "data": data, "mode": mode, "mtime": time.time()}

    def append(self, path, data):
        node = self.get(path)
        if node is not None and not node["dir"]:
            node["data"] += data
            node["mtime"] = time.time()

    def remove(self, path):
        store, rel = self.locate(path)
        for key in [k for k in store if k == rel or k.startswith(rel + "/") or (rel == "" and k)]:
            if key:
                del store[key]

    def walk(self, path):
        out = [(path, self.get(path))]
        if out[0][1]["dir"]:
            for name in self.children(path):
                out.extend(self.walk(posixpath.join(path, name)))
        return out

    def paths(self, path="/"):
        return [p for p, _ in self.walk(path)]


# ------------------------------------------------------------------------------------------------------------------
# a small YAML reader for compose files (block and flow collections, quoted and plain scalars, | and > blocks)

def _strip_comment(line):
    quote = None
    for i, ch in enumerate(line):
        if quote:
            if ch == quote:
                quote = None
        elif ch in "'\"":
            quote = ch
        elif ch == "#" and (i == 0 or line[i - 1] in " \t"):
            return line[:i]
    return line


def _split_key(text):
    quote, depth = None, 0
    for i, ch in enumerate(text):
        if quote:
            if ch == quote:
                quote = None
        elif ch in "'\"":
            quote = ch
        elif ch in "[{":
            depth += 1
        elif ch in "]}":
            depth -= 1
        elif ch == ":" and depth == 0 and (i + 1 == len(text) or text[i + 1] in " \t"):
            return _scalar(text[:i].strip()), text[i + 1:].strip()
    return None, None


def _scalar(text):
    if not text:
        return None
    if text[0] in "[{":
        value, _ = _flow(text, 0)
        return value
    if text[0] == '"':
        return json.loads(text)
    if text[0] == "'":
        return text[1:-1].replace("''", "'")
    low = text.lower()
    if low in ("null", "~"):
        return None
    if low in ("true", "yes", "on"):
        return True
    if low in ("false", "no", "off"):
        return False
    if re.fullmatch(r"[-+]?\d+", text):
        return int(text)
    if re.fullmatch(r"[-+]?\d*\.\d+([eE][-+]?\d+)?", text):
        return float(text)
    return text


def _flow(text, i, stops=",]}"):
    while text[i] == " ":
        i += 1
    if text[i] in "[{":
        closing, items, mapping = ("]" if text[i] == "[" else "}"), [], {}
        i += 1
        while True:
            while text[i] in " ,":
                i += 1
            if text[i] == closing:
                return (items if closing == "]" else mapping), i + 1
            if closing == "]":
                value, i = _flow(text, i)
                items.append(value)
                continue
            key, i = _flow(text, i, ":,}")
            value = None
            if text[i] == ":":
                value, i = _flow(text, i + 1)
            mapping[key] = value
    if text[i] in "'\"":
        end = text.index(text[i], i + 1)
        return _scalar(text[i:end + 1]), end + 1
    j = i
    while j < len(text) and text[j] not in stops:
        j += 1
    return _scalar(text[i:j].strip()), j


def yaml_load(text):
    lines = []
    for raw in text.replace("\t", "    ").splitlines():
        stripped = _strip_comment(raw).rstrip()
        if stripped.strip() in ("", "---", "..."):
            continue
        lines.append([len(stripped) - len(stripped.lstrip(" ")), stripped.strip()])
    if not lines:
        return None
    value, i = _block(lines, 0, lines[0][0])
    if i < len(lines):
        raise ValueError("yaml: line %d: did not find expected key" % (i + 1))
    return value


def _block(lines, i, ind):
    if lines[i][1] == "-" or lines[i][1].startswith("- "):
        seq = []
        while i < len(lines) and lines[i][0] == ind and (lines[i][1] == "-" or lines[i][1].startswith("- ")):
            content = lines[i][1]
            rest = content[1:].strip()
            if not rest:
                if i + 1 < len(lines) and lines[i + 1][0] > ind:
                    value, i = _block(lines, i + 1, lines[i + 1][0])
                else:
                    value, i = None, i + 1
            elif rest[0] not in "[{" and _split_key(rest)[0] is not None:
                lines[i] = [ind + len(content) - len(rest), rest]
                value, i = _block(lines, i, lines[i][0])
            else:
                value, i = _scalar(rest), i + 1
            seq.append(value)
        return seq, i
    mapping = {}
    while i < len(lines) and lines[i][0] == ind:
        key, rest = _split_key(lines[i][1])
        if key is None:
            raise ValueError("yaml: line %d: could not find expected ':'" % (i + 1))
        i += 1
        if not rest:
            if i < len(lines) and (lines[i][0] > ind or (lines[i][0] == ind and lines[i][1].startswith("-"))):
                value, i = _block(lines, i, lines[i][0])
            else:
                value = None
        elif rest[0] in "|>":
            block = []
            base = lines[i][0] if i < len(lines) else 0
            while i < len(lines) and lines[i][0] > ind:
                block.append(" " * (lines[i][0] - base) + lines[i][1])
                i += 1
            value = ("\n".join(block) if rest[0] == "|" else " ".join(block)) + "\n"
        else:
            value = _scalar(rest)
        mapping[key] = value
    return mapping, i


def substitute_env(text, env):
    def repl(m):
        if m.group(0) == "$$":
            return "$"
        expr = m.group(1) if m.group(1) is not None else m.group(2)
        name, op, default = re.match(r"([A-Za-z_][A-Za-z0-9_]*)(:?-)?(.*)", expr).groups()
        val = env.get(name)
        if op == ":-" and not val or op == "-" and val is None:
            return default
        return val or ""
    return re.sub(r"\$\$|\$\{([^}]*)\}|\$([A-Za-z_][A-Za-z0-9_]*)", repl, text)


# ------------------------------------------------------------------------------------------------------------------
# the engine state

class Container:
    pass


class Engine:
    def __init__(self, args):
        self.lock = threading.RLock()
        self.changed = threading.Condition(self.lock)
        with self.lock:
            self.setup(args)

    def setup(self, args):
        self.port = args.port
        self.ncpu = args.ncpu
        self.mem_total = args.memory
        self.hostname = socket.gethostname()
        self.addr = "127.0.0.1" if args.bind in ("", "0.0.0.0", "::") else args.bind
        self.engine_id = ":".join(secrets.token_hex(2).upper() for _ in range(12))
        self.boot = time.time() - 86400
        self.images, self.containers, self.volumes, self.networks, self.execs = {}, {}, {}, {}, {}
        self.host_paths = {}
        self.nodes, self.services, self.tasks = {}, {}, {}
        self.index = 10
        self.next_pid = 1000
        self.overlay_subnets = 0
        for name, driver, subnet in (("bridge", "bridge", "172.17.0.0/16"), ("host", "host", None),
                                     ("none", "null", None)):
            self.add_network(name, driver, subnet, "local")
        self.add_network("ingress", "overlay", "10.255.0.0/16", "swarm", ingress=True)
        for ref in filter(None, (r.strip() for r in args.images.split(","))):
            self.add_image(ref)
        node_id = swarm_id()
        self.nodes[node_id] = {
            "ID": node_id, "Version": {"Index": self.bump()}, "CreatedAt": now_str(), "UpdatedAt": now_str(),
            "Spec": {"Labels": {}, "Role": "manager", "Availability": "active"},
            "Description": {"Hostname": self.hostname, "Platform": {"Architecture": "x86_64", "OS": "linux"},
                            "Resources": {"NanoCPUs": self.ncpu * 10 ** 9, "MemoryBytes": self.mem_total},
                            "Engine": {"EngineVersion": SERVER_VERSION}},
            "Status": {"State": "ready", "Addr": self.addr},
            "ManagerStatus": {"Leader": True, "Reachability": "reachable", "Addr": self.addr + ":2377"}}
        self.swarm_cluster_id = swarm_id()
        imanager = self.create_container("imanager", {
            "Image": "supermap/imanager:latest",
            "Labels": {"com.docker.compose.project": "imanager", "com.docker.compose.service": "imanager"},
            "HostConfig": {"RestartPolicy": {"Name": "always", "MaximumRetryCount": 0}}}, lasting_id("imanager"))
        nginx = self.create_container("imanager-nginx", {
            "Image": "nginx:latest",
            "Labels": {"com.docker.compose.project": "imanager", "com.docker.compose.service": "imanager-nginx"},
            "HostConfig": {"RestartPolicy": {"Name": "always", "MaximumRetryCount": 0}}}, lasting_id("imanager-nginx"))
        self.start(imanager)
        self.start(nginx)

    def bump(self):
        self.index += 1
        return self.index

    # --- images -------------------------------------------------------------------------------------------------
    def add_image(self, ref):
        name, tag = parse_ref(ref)
        full = "%s:%s" % (name, tag)
        for img in self.images.values():
            if full in img["RepoTags"]:
                return img
        digest = hashlib.sha256(full.encode()).hexdigest()
        profile = next((p for p in PROFILES if p[0] in name), ("", [], {}, ["/bin/sh"]))
        files = dict.fromkeys(BASE_BINARIES)
        files.update({"/tmp/": None, "/root/": None, "/var/log/": None, "/etc/hostname": b""})
        files.update(profile[2])
        store = new_store()
        seed_files(store, files)
        img = {"Id": "sha256:" + digest, "RepoTags": [full], "RepoDigests": ["%s@sha256:%s" % (name, digest[::-1])],
               "Created": int(time.time()) - 86400 * 30, "Size": 100000000 + int(digest[:6], 16) * 10,
               "Labels": {}, "ExposedPorts": {p: {} for p in profile[1]}, "Cmd": profile[3], "Store": store,
               "Env": ["PATH=" + ":".join(PATH_DIRS)]}
        self.images[img["Id"]] = img
        return img

    def find_image(self, ref):
        for img in self.images.values():
            if ref == img["Id"] or ref == img["Id"][7:] or (len(ref) >= 4 and img["Id"][7:].startswith(ref)):
                return img
        name, tag = parse_ref(ref)
        for img in self.images.values():
            if "%s:%s" % (name, tag) in img["RepoTags"]:
                return img
        return None

    def image_summary(self, img):
        count = sum(1 for c in self.containers.values() if c.image_id == img["Id"])
        return {"Id": img["Id"], "ParentId": "", "RepoTags": img["RepoTags"], "RepoDigests": img["RepoDigests"],
                "Created": img["Created"], "Size": img["Size"], "VirtualSize": img["Size"], "SharedSize": -1,
                "Labels": img["Labels"], "Containers": count}

    # --- networks -----------------------------------------------------------------------------------------------
    def add_network(self, name, driver, subnet, scope, labels=None, attachable=False, ingress=False):
        net_id = secrets.token_hex(32) if scope == "local" else swarm_id()
        base = ipaddress.ip_network(subnet) if subnet else None
        gateway = str(base.network_address + 1) if base else None
        net = {"Name": name, "Id": net_id, "Created": now_str(), "Scope": scope, "Driver": driver,
               "EnableIPv6": False, "Internal": False, "Attachable": attachable, "Ingress": ingress,
               "IPAM": {"Driver": "default", "Options": None,
                        "Config": [{"Subnet": subnet, "Gateway": gateway}] if subnet else []},
               "Options": {}, "Labels": labels or {}, "Prefix": base.prefixlen if base else 0,
               "Base": base, "Used": set()}
        self.networks[net_id] = net
        return net

    def find_network(self, ref):
        for net in self.networks.values():
            if ref in (net["Id"], net["Name"]):
                return net
        matches = [n for n in self.networks.values() if n["Id"].startswith(ref)]
        if len(matches) == 1:
            return matches[0]
        raise ApiError(404, "network %s not found" % ref)

    def net_by_name(self, name):
        return next((n for n in self.networks.values() if n["Name"] == name), None)

    def allocate_ip(self, net):
        if not net["Base"]:
            return ""
        host = 2
        while host in net["Used"]:
            host += 1
        net["Used"].add(host)
        return str(net["Base"].network_address + host)

    def release_ip(self, net, ip):
        if ip and net["Base"]:
            net["Used"].discard(int(ipaddress.ip_address(ip)) - int(net["Base"].network_address))

    def network_inspect(self, net):
        members = {}
        for c in self.containers.values():
            ep = c.networks.get(net["Name"])
            if ep and ep["NetworkID"] == net["Id"] and c.status in ("running", "paused"):
                members[c.id] = {"Name": c.name[1:], "EndpointID": ep["EndpointID"], "MacAddress": ep["MacAddress"],
                                 "IPv4Address": "%s/%d" % (ep["IPAddress"], net["Prefix"]) if ep["IPAddress"] else "",
                                 "IPv6Address": ""}
        out = {k: v for k, v in net.items() if k not in ("Prefix", "Base", "Used")}
        out["Containers"] = members
        return out

    # --- volumes ------------------------------------------------------------------------------------------------
    def create_volume(self, name=None, driver="local", labels=None, anonymous=False):
        name = name or secrets.token_hex(32)
        if name in self.volumes:
            return self.volumes[name]
        if not re.fullmatch(r"[a-zA-Z0-9][a-zA-Z0-9_.-]+", name):
            raise ApiError(400, "create %s: \"%s\" includes invalid characters for a local volume name, only "
                                "\"[a-zA-Z0-9][a-zA-Z0-9_.-]\" are allowed" % (name, name))
        vol = {"Name": name, "Driver": driver or "local", "Mountpoint": "/var/lib/docker/volumes/%s/_data" % name,
               "Labels": labels or {}, "Scope": "local", "Options": {}, "CreatedAt": now_str(),
               "Anonymous": anonymous, "Store": new_store()}
        self.volumes[name] = vol
        return vol

    def volume_view(self, vol):
        return {k: vol[k] for k in ("Name", "Driver", "Mountpoint", "Labels", "Scope", "Options", "CreatedAt")}

    # --- containers ---------------------------------------------------------------------------------------------
    def find_container(self, ref):
        ref = ref.lstrip("/") if ref else ref
        if ref in self.containers:
            return self.containers[ref]
        for c in self.containers.values():
            if c.name == "/" + ref:
                return c
        matches = [c for c in self.containers.values() if c.id.startswith(ref)] if ref else []
        if len(matches) > 1:
            raise ApiError(500, "Multiple IDs found with provided prefix: " + ref)
        if not matches:
            raise ApiError(404, "No such container: " + str(ref))
        return matches[0]

    def log(self, c, text, stream=1):
        for line in text.splitlines():
            c.logs.append((time.time(), stream, (line + "\n").encode()))
        self.changed.notify_all()

    def create_container(self, name, body, container_id=None):
        host_config = dict(body.get("HostConfig") or {})
        image_ref = body.get("Image") or ""
        img = self.find_image(image_ref) if image_ref else None
        if img is None:
            raise ApiError(404, "No such image: " + (image_ref if ":" in image_ref.split("/")[-1]
                                                     else image_ref + ":latest"))
        if name:
            name = name.lstrip("/")
            if not re.fullmatch(r"[a-zA-Z0-9][a-zA-Z0-9_.-]+", name):
                raise ApiError(400, "Invalid container name (%s), only [a-zA-Z0-9][a-zA-Z0-9_.-] are allowed" % name)
            for other in self.containers.values():
                if other.name == "/" + name:
                    raise ApiError(409, 'Conflict. The container name "/%s" is already in use by container "%s". '
                                        'You have to remove (or rename) that container to be able to reuse that '
                                        'name.' % (name, other.id))
        c = Container()
        c.id = container_id or secrets.token_hex(32)
        if not name:
            name = "%s_%s" % (secrets.choice(("stoic", "eager", "brave", "quirky")),
                              secrets.choice(("turing", "hopper", "lovelace", "curie")))
        c.name = "/" + name
        c.created = time.time()
        c.image_id = img["Id"]
        memory = int(host_config.get("Memory") or 0)
        if 0 < memory < 4 * 1024 * 1024:
            raise ApiError(400, "Minimum memory limit allowed is 4MB")
        self.check_cpuset(host_config.get("CpusetCpus"))
        env = list(img["Env"])
        for item in body.get("Env") or []:
            key = item.split("=", 1)[0]
            env = [e for e in env if e.split("=", 1)[0] != key] + [item]
        exposed = dict(img["ExposedPorts"])
        exposed.update({port_key(k): {} for k in (body.get("ExposedPorts") or {})})
        port_bindings = {port_key(k): v for k, v in (host_config.get("PortBindings") or {}).items()}
        exposed.update({k: {} for k in port_bindings})
        c.config = {"Hostname": body.get("Hostname") or c.id[:12], "Domainname": "", "User": body.get("User") or "",
                    "AttachStdin": bool(body.get("AttachStdin")), "AttachStdout": bool(body.get("AttachStdout")),
                    "AttachStderr": bool(body.get("AttachStderr")), "ExposedPorts": exposed or None,
                    "Tty": bool(body.get("Tty")), "OpenStdin": bool(body.get("OpenStdin")),
                    "StdinOnce": bool(body.get("StdinOnce")), "Env": env,
                    "Cmd": body.get("Cmd") or (None if body.get("Entrypoint") else img["Cmd"]), "Image": image_ref,
                    "Volumes": body.get("Volumes"), "WorkingDir": body.get("WorkingDir") or "",
                    "Entrypoint": body.get("Entrypoint"), "OnBuild": None,
                    "Labels": dict(img["Labels"], **(body.get("Labels") or {}))}
        network_mode = host_config.get("NetworkMode") or "default"
        c.host_config = {"Binds": host_config.get("Binds"), "ContainerIDFile": "",
                         "LogConfig": {"Type": "json-file", "Config": {}}, "NetworkMode": network_mode,
                         "PortBindings": port_bindings,
                         "RestartPolicy": host_config.get("RestartPolicy") or {"Name": "no", "MaximumRetryCount": 0},
                         "AutoRemove": bool(host_config.get("AutoRemove")), "VolumeDriver": "", "VolumesFrom": None,
                         "CapAdd": host_config.get("CapAdd"), "CapDrop": host_config.get("CapDrop"),
                         "Dns": [], "DnsOptions": [], "DnsSearch": [], "ExtraHosts": host_config.get("ExtraHosts"),
                         "Links": host_config.get("Links"), "Privileged": bool(host_config.get("Privileged")),
                         "PublishAllPorts": bool(host_config.get("PublishAllPorts")), "ReadonlyRootfs": False,
                         "ShmSize": 67108864, "CpuShares": int(host_config.get("CpuShares") or 0),
                         "Memory": memory, "MemorySwap": int(host_config.get("MemorySwap") or 0),
                         "MemoryReservation": int(host_config.get("MemoryReservation") or 0),
                         "CpuPeriod": int(host_config.get("CpuPeriod") or 0),
                         "CpuQuota": int(host_config.get("CpuQuota") or 0),
                         "CpusetCpus": host_config.get("CpusetCpus") or "",
                         "CpusetMems": host_config.get("CpusetMems") or "", "BlkioWeight": 0, "Devices": [],
                         "OomKillDisable": False, "PidsLimit": 0, "Ulimits": None}
        c.mounts, mounts = [], []
        for bind in host_config.get("Binds") or []:
            parts = bind.split(":")
            if len(parts) < 2:
                raise ApiError(400, "invalid volume specification: '%s'" % bind)
            src, dest, mode = parts[0], parts[1], (parts[2] if len(parts) > 2 else "")
            if src.startswith("/"):
                store = self.host_paths.setdefault(src, new_store())
                c.mounts.append({"Type": "bind", "Source": src, "Destination": dest, "Mode": mode,
                                 "RW": "ro" not in mode, "Propagation": "rprivate"})
            else:
                vol = self.create_volume(src)
                store = vol["Store"]
                c.mounts.append({"Type": "volume", "Name": src, "Source": vol["Mountpoint"], "Destination": dest,
                                 "Driver": vol["Driver"], "Mode": mode or "z", "RW": "ro" not in mode,
                                 "Propagation": ""})
            mounts.append((dest, store))
        for dest in (body.get("Volumes") or {}):
            if not any(m[0] == dest for m in mounts):
                vol = self.create_volume(anonymous=True)
                c.mounts.append({"Type": "volume", "Name": vol["Name"], "Source": vol["Mountpoint"],
                                 "Destination": dest, "Driver": "local", "Mode": "", "RW": True, "Propagation": ""})
                mounts.append((dest, vol["Store"]))
        c.fs = FileSystem(copy_store(img["Store"]), mounts)
        for dest, _ in mounts:
            store, rel = c.fs.root, dest.strip("/")
            store_parent_dirs(store, rel)
            store.setdefault(rel, {"dir": True, "data": b"", "mode": 0o755, "mtime": time.time()})
        c.status, c.pid, c.exit_code, c.error = "created", 0, 0, ""
        c.started_at = c.finished_at = ZERO_TIME
        c.restart_count = 0
        c.exec_ids = []
        c.logs = []
        c.ports = {}
        c.load = {"cpu": 1.0}
        c.cpu_ns = c.rx = c.tx = 0.0
        c.ctr_t = time.time()
        c.task_id = None
        c.networks = {}
        if network_mode not in ("host", "none") and not network_mode.startswith("container:"):
            net = self.net_by_name("bridge" if network_mode == "default" else network_mode)
            if net is None:
                raise ApiError(404, "network %s not found" % network_mode)
            c.networks[net["Name"]] = self.endpoint(net, None)
        elif network_mode in ("host", "none"):
            c.networks[network_mode] = self.endpoint(self.net_by_name(network_mode), None)
        self.containers[c.id] = c
        self.log(c, "stub: container %s created from %s" % (name, image_ref))
        return c

    def endpoint(self, net, aliases):
        return {"IPAMConfig": None, "Links": None, "Aliases": aliases, "NetworkID": net["Id"], "EndpointID": "",
                "Gateway": "", "IPAddress": "", "IPPrefixLen": 0, "IPv6Gateway": "", "GlobalIPv6Address": "",
                "GlobalIPv6PrefixLen": 0, "MacAddress": ""}

    def check_cpuset(self, cpuset):
        if not cpuset:
            return
        cpus = set()
        for part in cpuset.split(","):
            lo, _, hi = part.strip().partition("-")
            if not lo.isdigit() or (hi and not hi.isdigit()):
                raise ApiError(400, "Invalid value %s for cpuset cpus" % cpuset)
            cpus.update(range(int(lo), int(hi or lo) + 1))
        if max(cpus) >= self.ncpu:
            raise ApiError(400, "Requested CPUs are not available - requested %s, available: 0-%d"
                           % (cpuset, self.ncpu - 1))

    def cpuset_cores(self, c):
        cores = set()
        for part in (c.host_config["CpusetCpus"] or "").split(","):
            if part.strip():
                lo, _, hi = part.strip().partition("-")
                cores.update(range(int(lo), int(hi or lo) + 1))
        return sorted(cores)

    def attach_networks(self, c):
        for name, ep in c.networks.items():
            net = self.networks.get(ep["NetworkID"])
            if net and net["Base"] and not ep["IPAddress"]:
                ip = self.allocate_ip(net)
                parts = [int(x) for x in ip.split(".")]
                ep.update({"IPAddress": ip, "IPPrefixLen": net["Prefix"], "EndpointID": secrets.token_hex(32),
                           "Gateway": net["IPAM"]["Config"][0]["Gateway"],
                           "MacAddress": "02:42:" + ":".join("%02x" % p for p in parts)})

    def detach_networks(self, c):
        for ep in c.networks.values():
            net = self.networks.get(ep["NetworkID"])
            if net:
                self.release_ip(net, ep["IPAddress"])
            ep.update({"IPAddress": "", "IPPrefixLen": 0, "EndpointID": "", "Gateway": "", "MacAddress": ""})

    def allocate_ports(self, c):
        used = set()
        for other in self.containers.values():
            if other is not c and other.status in ("running", "paused"):
                for key, bindings in other.ports.items():
                    for b in bindings or []:
                        used.add((b["HostPort"], key.split("/")[1], b["HostIp"]))
        ports = {}
        for key in (c.config["ExposedPorts"] or {}):
            ports[key] = None
        for key, bindings in c.host_config["PortBindings"].items():
            proto = key.split("/")[1]
            out = []
            for b in bindings or [{}]:
                host_ip = (b or {}).get("HostIp") or "0.0.0.0"
                host_port = str((b or {}).get("HostPort") or "0")
                if host_port == "0":
                    port = 32768
                    while any((str(port), proto, ip) in used for ip in ("0.0.0.0", host_ip)):
                        port += 1
                    host_port = str(port)
                elif any(u[0] == host_port and u[1] == proto and (u[2] == host_ip or "0.0.0.0" in (u[2], host_ip))
                         for u in used):
                    raise ApiError(500, "driver failed programming external connectivity on endpoint %s (%s): Bind "
                                        "for %s:%s failed: port is already allocated"
                                   % (c.name[1:], secrets.token_hex(32), host_ip, host_port))
                used.add((host_port, proto, host_ip))
                out.append({"HostIp": host_ip, "HostPort": host_port})
            ports[key] = out
        return ports

    def start(self, c):
        if c.status in ("running", "paused"):
            return False
        c.ports = self.allocate_ports(c)
        self.attach_networks(c)
        self.next_pid += 7
        c.status, c.pid, c.exit_code, c.error = "running", self.next_pid, 0, ""
        c.started_at = now_str()
        c.cpu_ns = c.rx = c.tx = 0.0
        c.ctr_t = time.time()
        self.serve_ports(c)
        self.log(c, "stub: container started (pid %d)" % c.pid)
        return True

    def serve_ports(self, c):
        """A GIS server's published TCP ports answer HTTP on 127.0.0.1 while its container runs."""
        c.listeners = []
        if not any(word in (c.config["Image"] or "") for word in SERVING_IMAGES):
            return
        for key, bindings in c.ports.items():
            for b in (bindings or []) if key.endswith("/tcp") else []:
                try:
                    server = ThreadingHTTPServer(("127.0.0.1", int(b["HostPort"])), ServedPortHandler)
                except OSError:
                    continue
                server.daemon_threads = True
                threading.Thread(target=server.serve_forever, daemon=True).start()
                c.listeners.append(server)

    def close_ports(self, c):
        for server in getattr(c, "listeners", []):
            server.shutdown()
            server.server_close()
        c.listeners = []

    def stop(self, c, exit_code=0, reason="stopped"):
        self.accumulate(c)
        c.status, c.pid, c.exit_code = "exited", 0, exit_code
        c.finished_at = now_str()
        c.ports = {}
        self.close_ports(c)
        self.detach_networks(c)
        self.log(c, "stub: container %s (exit code %d)" % (reason, exit_code))

    def remove(self, c, volumes):
        if c.status in ("running", "paused"):
            self.stop(c, 137, "killed")
        del self.containers[c.id]
        for mount in c.mounts:
            if volumes and mount["Type"] == "volume" and self.volumes.get(mount["Name"], {}).get("Anonymous"):
                del self.volumes[mount["Name"]]
        for exec_id in c.exec_ids:
            self.execs.pop(exec_id, None)
        self.changed.notify_all()

    def accumulate(self, c):
        t = time.time()
        if c.status == "running":
            dt = t - c.ctr_t
            rates = self.rates(c)
            c.cpu_ns += rates["cpu_ns"] * dt
            c.rx += rates["rx"] * dt
            c.tx += rates["tx"] * dt
        c.ctr_t = t

    def rates(self, c):
        cpu = float(c.load.get("cpu", 1.0))
        cores = max(1, len(self.cpuset_cores(c)))
        return {"cpu_ns": cpu / 100.0 * cores * 1e9,
                "rx": float(c.load.get("rx", cpu * 10240)), "tx": float(c.load.get("tx", cpu * 10240)),
                "mem_pct": float(c.load.get("memory", min(90.0, 5 + cpu / 2)))}

    def stats(self, c, prev=None):
        self.accumulate(c)
        cores = self.cpuset_cores(c) or [0]

        def cpu_block(total, system):
            per = [0] * self.ncpu
            for core in cores:
                per[core] = int(total / len(cores))
            return {"cpu_usage": {"total_usage": int(total), "percpu_usage": per,
                                  "usage_in_kernelmode": int(total * 0.2), "usage_in_usermode": int(total * 0.8)},
                    "system_cpu_usage": int(system), "online_cpus": self.ncpu,
                    "throttling_data": {"periods": 0, "throttled_periods": 0, "throttled_time": 0}}

        doc = {"id": c.id, "name": c.name, "num_procs": 0, "storage_stats": {},
               "blkio_stats": {k: [] for k in ("io_service_bytes_recursive", "io_serviced_recursive",
                                               "io_queue_recursive", "io_service_time_recursive",
                                               "io_wait_time_recursive", "io_merged_recursive",
                                               "io_time_recursive", "sectors_recursive")}}
        if c.status not in ("running", "paused"):
            empty = {"cpu_usage": {"total_usage": 0, "usage_in_kernelmode": 0, "usage_in_usermode": 0},
                     "throttling_data": {"periods": 0, "throttled_periods": 0, "throttled_time": 0}}
            doc.update({"read": ZERO_TIME, "preread": ZERO_TIME, "pids_stats": {}, "cpu_stats": empty,
                        "precpu_stats": empty, "memory_stats": {}})
            return doc
        t = time.time()
        rates = self.rates(c) if c.status == "running" else {"cpu_ns": 0, "rx": 0, "tx": 0,
                                                             "mem_pct": self.rates(c)["mem_pct"]}
        system = (t - self.boot) * self.ncpu * 1e9
        limit = c.host_config["Memory"] or self.mem_total
        usage = int(limit * rates["mem_pct"] / 100.0)
        doc.update({
            "read": now_str(t), "preread": prev["read"] if prev else now_str(t - 1),
            "pids_stats": {"current": 3},
            "cpu_stats": cpu_block(c.cpu_ns, system),
            "precpu_stats": prev["cpu_stats"] if prev else cpu_block(max(0.0, c.cpu_ns - rates["cpu_ns"]),
                                                                     system - self.ncpu * 1e9),
            "memory_stats": {"usage": usage, "max_usage": usage, "limit": limit,
                             "stats": {"cache": usage // 10, "rss": usage - usage // 10, "total_cache": usage // 10,
                                       "total_rss": usage - usage // 10}},
            "networks": {}})
        for i, name in enumerate(n for n, ep in c.networks.items() if ep["IPAddress"]):
            share = 1.0 if i == 0 else 0.0
            doc["networks"]["eth%d" % i] = {
                "rx_bytes": int(c.rx * share), "rx_packets": int(c.rx * share / 1000), "rx_errors": 0,
                "rx_dropped": 0, "tx_bytes": int(c.tx * share), "tx_packets": int(c.tx * share / 1000),
                "tx_errors": 0, "tx_dropped": 0}
        return doc

    def status_line(self, c):
        if c.status == "running":
            return "Up " + human_duration(time.time() - self.parse_time(c.started_at))
        if c.status == "paused":
            return "Up %s (Paused)" % human_duration(time.time() - self.parse_time(c.started_at))
        if c.status == "exited":
            return "Exited (%d) %s ago" % (c.exit_code, human_duration(time.time() - self.parse_time(c.finished_at)))
        return "Created"

    @staticmethod
    def parse_time(value):
        return datetime.strptime(value[:19], "%Y-%m-%dT%H:%M:%S").replace(tzinfo=timezone.utc).timestamp()

    def net_settings_networks(self, c):
        return {name: dict(ep) for name, ep in c.networks.items()}

    def container_summary(self, c):
        ports = []
        for key, bindings in sorted(c.ports.items() if c.status in ("running", "paused") else []):
            num, proto = key.split("/")
            if bindings:
                for b in bindings:
                    ports.append({"IP": b["HostIp"], "PrivatePort": int(num), "PublicPort": int(b["HostPort"]),
                                  "Type": proto})
            else:
                ports.append({"PrivatePort": int(num), "Type": proto})
        img = self.images.get(c.image_id)
        cmd = (c.config["Entrypoint"] or []) + (c.config["Cmd"] or [])
        return {"Id": c.id, "Names": [c.name], "Image": c.config["Image"] if img else c.image_id,
                "ImageID": c.image_id, "Command": " ".join(cmd), "Created": int(c.created), "Ports": ports,
                "Labels": c.config["Labels"], "State": c.status, "Status": self.status_line(c),
                "HostConfig": {"NetworkMode": c.host_config["NetworkMode"]},
                "NetworkSettings": {"Networks": self.net_settings_networks(c)},
                "Mounts": [dict(m) for m in c.mounts]}

    def container_inspect(self, c):
        bridge = c.networks.get("bridge") or {}
        cmd = (c.config["Entrypoint"] or []) + (c.config["Cmd"] or [])
        running = c.status in ("running", "paused")
        return {
            "Id": c.id, "Created": now_str(c.created), "Path": cmd[0] if cmd else "", "Args": cmd[1:],
            "State": {"Status": c.status, "Running": running, "Paused": c.status == "paused", "Restarting": False,
                      "OOMKilled": False, "Dead": False, "Pid": c.pid, "ExitCode": c.exit_code, "Error": c.error,
                      "StartedAt": c.started_at, "FinishedAt": c.finished_at},
            "Image": c.image_id, "ResolvConfPath": "/var/lib/docker/containers/%s/resolv.conf" % c.id,
            "HostnamePath": "/var/lib/docker/containers/%s/hostname" % c.id,
            "HostsPath": "/var/lib/docker/containers/%s/hosts" % c.id,
            "LogPath": "/var/lib/docker/containers/%s/%s-json.log" % (c.id, c.id), "Name": c.name,
            "RestartCount": c.restart_count, "Driver": "overlay2", "MountLabel": "", "ProcessLabel": "",
            "AppArmorProfile": "docker-default", "ExecIDs": list(c.exec_ids) or None, "HostConfig": c.host_config,
            "GraphDriver": {"Name": "overlay2", "Data": {}}, "Mounts": [dict(m) for m in c.mounts],
            "Config": c.config,
            "NetworkSettings": {
                "Bridge": "", "SandboxID": secrets.token_hex(32) if running else "", "HairpinMode": False,
                "LinkLocalIPv6Address": "", "LinkLocalIPv6PrefixLen": 0, "Ports": c.ports if running else {},
                "SandboxKey": "", "SecondaryIPAddresses": None, "SecondaryIPv6Addresses": None,
                "EndpointID": bridge.get("EndpointID", ""), "Gateway": bridge.get("Gateway", ""),
                "GlobalIPv6Address": "", "GlobalIPv6PrefixLen": 0, "IPAddress": bridge.get("IPAddress", ""),
                "IPPrefixLen": bridge.get("IPPrefixLen", 0), "IPv6Gateway": "",
                "MacAddress": bridge.get("MacAddress", ""), "Networks": self.net_settings_networks(c)}}

    # --- swarm --------------------------------------------------------------------------------------------------
    def node_id(self):
        return next(iter(self.nodes))

    def find_service(self, ref):
        for svc in self.services.values():
            if ref in (svc["ID"], svc["Spec"]["Name"]):
                return svc
        matches = [s for s in self.services.values() if s["ID"].startswith(ref)]
        return matches[0] if len(matches) == 1 else None

    def service_tasks(self, svc):
        return [t for t in self.tasks.values() if t["ServiceID"] == svc["ID"]]

    def end_task(self, task, state, message, remove_container=False):
        task["DesiredState"] = "shutdown"
        task["Status"].update({"State": state, "Message": message, "Timestamp": now_str()})
        task["Version"]["Index"] = self.bump()
        cid = task["Status"]["ContainerStatus"]["ContainerID"]
        c = self.containers.get(cid)
        if c is not None:
            if c.status in ("running", "paused"):
                self.stop(c, 0, "stopped by swarm")
            task["Status"]["ContainerStatus"]["ExitCode"] = c.exit_code
            if remove_container:
                self.remove(c, True)

    def reconcile(self, svc):
        """Keep one running task per wanted slot; replace tasks whose container stopped or disappeared."""
        mode = svc["Spec"]["Mode"]
        wanted = ([str(i) for i in range(1, mode["Replicated"]["Replicas"] + 1)] if "Replicated" in mode
                  else [self.node_id()])
        live = {}
        for task in self.service_tasks(svc):
            if task["DesiredState"] != "running":
                continue
            slot = str(task.get("Slot") or task["NodeID"])
            c = self.containers.get(task["Status"]["ContainerStatus"]["ContainerID"])
            if slot not in wanted:
                self.end_task(task, "shutdown", "shutdown")
            elif c is None or c.status not in ("running", "paused"):
                self.end_task(task, "failed", "task: non-zero exit (%d)" % (c.exit_code if c else 137))
            else:
                live[slot] = task
        for slot in wanted:
            if slot not in live:
                self.new_task(svc, slot)

    def new_task(self, svc, slot):
        spec = svc["Spec"]["TaskTemplate"]["ContainerSpec"]
        task_id = swarm_id()
        node_id = self.node_id()
        replicated = "Replicated" in svc["Spec"]["Mode"]
        task_name = "%s.%s.%s" % (svc["Spec"]["Name"], slot if replicated else node_id, task_id)
        labels = dict(spec.get("Labels") or {})
        labels.update({"com.docker.swarm.node.id": node_id, "com.docker.swarm.service.id": svc["ID"],
                       "com.docker.swarm.service.name": svc["Spec"]["Name"], "com.docker.swarm.task": "",
                       "com.docker.swarm.task.id": task_id, "com.docker.swarm.task.name": task_name})
        namespace = svc["Spec"]["Labels"].get("com.docker.stack.namespace")
        if namespace:
            labels["com.docker.stack.namespace"] = namespace
        if self.find_image(spec["Image"]) is None:
            self.add_image(spec["Image"])
        c = self.create_container(task_name, {"Image": spec["Image"], "Env": spec.get("Env"),
                                              "Cmd": spec.get("Args"), "Labels": labels})
        c.task_id = task_id
        del c.networks["bridge"]
        nets = [n["Target"] for n in svc["Spec"]["TaskTemplate"].get("Networks") or []]
        if svc["Endpoint"].get("Ports"):
            nets.insert(0, self.net_by_name("ingress")["Id"])
        for net_id in nets:
            net = self.networks.get(net_id)
            if net:
                c.networks[net["Name"]] = self.endpoint(net, [c.id[:12]])
        self.start(c)
        self.tasks[task_id] = {
            "ID": task_id, "Version": {"Index": self.bump()}, "CreatedAt": now_str(), "UpdatedAt": now_str(),
            "Labels": {}, "Spec": svc["Spec"]["TaskTemplate"], "ServiceID": svc["ID"],
            "NodeID": node_id, "Status": {"Timestamp": now_str(), "State": "running", "Message": "started",
                                          "ContainerStatus": {"ContainerID": c.id, "PID": c.pid, "ExitCode": 0},
                                          "PortStatus": {}},
            "DesiredState": "running"}
        if replicated:
            self.tasks[task_id]["Slot"] = int(slot)

    def after_container_change(self, c):
        task = self.tasks.get(c.task_id) if c.task_id else None
        if task and task["DesiredState"] == "running":
            svc = self.services.get(task["ServiceID"])
            if svc:
                self.reconcile(svc)

    def task_view(self, task):
        out = json.loads(json.dumps(task))
        c = self.containers.get(task["Status"]["ContainerStatus"]["ContainerID"])
        if c is not None:
            out["Status"]["ContainerStatus"]["PID"] = c.pid
        return out

    # --- everything, for tests ----------------------------------------------------------------------------------
    def state(self):
        containers = []
        for c in self.containers.values():
            doc = self.container_inspect(c)
            doc["Load"] = self.rates(c)
            doc["Files"] = c.fs.paths()
            doc["Logs"] = [line.decode(errors="replace").rstrip("\n") for _, _, line in c.logs]
            containers.append(doc)
        return {"Containers": containers,
                "Images": [self.image_summary(i) for i in self.images.values()],
                "Volumes": [dict(self.volume_view(v), Files=FileSystem(v["Store"], []).paths())
                            for v in self.volumes.values()],
                "Networks": [self.network_inspect(n) for n in self.networks.values()],
                "Execs": [dict(e) for e in self.execs.values()],
                "Nodes": list(self.nodes.values()), "Services": list(self.services.values()),
                "Tasks": [self.task_view(t) for t in self.tasks.values()]}


# ------------------------------------------------------------------------------------------------------------------
# exec: a few commands run against a container's file system and state

class Shell:
    def __init__(self, engine, container, cwd, env):
        self.engine, self.c, self.fs, self.cwd, self.env = engine, container, container.fs, cwd or "/", env

    def path(self, p):
        return FileSystem.norm(p, self.cwd)

    def run(self, argv):
        """Runs an argv as an exec does (no shell); returns (exit code, stdout, stderr)."""
        if not argv:
            return 127, b"", b"exec: no command\n"
        name = argv[0]
        if "/" in name:
            node = self.fs.get(self.path(name))
            found = node is not None and not node["dir"]
        else:
            found = any((self.fs.get(d + "/" + name) or {}).get("dir") is False for d in PATH_DIRS)
        handler = getattr(self, "cmd_" + posixpath.basename(name).replace("-", "_"), None) if found else None
        if handler is None:
            return 127, b"", ("%s: command not found\n" % name).encode()
        return handler(argv[1:])

    def cmd_bash(self, args):
        if len(args) >= 2 and args[0] == "-c":
            return self.script(args[1])
        return 0, b"", b""

    cmd_sh = cmd_bash

    def script(self, text):
        try:
            lexer = shlex.shlex(text, posix=True, punctuation_chars=True)
            lexer.whitespace_split = True
            tokens = list(lexer)
        except ValueError as e:
            return 2, b"", ("bash: -c: syntax error: %s\n" % e).encode()
        code, out, err, words, op = 0, b"", b"", [], ";"
        for tok in tokens + [";"]:
            if tok in ("&&", "||", ";"):
                if words and (op == ";" or (op == "&&") == (code == 0)):
                    code, o, e = self.builtin(words)
                    out, err = out + o, err + e
                words, op = [], tok
            elif tok and all(ch in "();<>|&" for ch in tok):
                return 2, out, err + ("bash: the stub shell does not support '%s'\n" % tok).encode()
            else:
                words.append(tok)
        return code, out, err

    def builtin(self, words):
        if words[0] == "cd":
            target = self.path(words[1] if len(words) > 1 else "/root")
            node = self.fs.get(target)
            if node is None or not node["dir"]:
                return 1, b"", ("bash: cd: %s: No such file or directory\n" % words[1]).encode()
            self.cwd = target
            return 0, b"", b""
        if words[0] in ("echo", "test"):
            return getattr(self, "cmd_" + words[0])(words[1:])
        code, out, err = self.run(words)
        if code == 127 and err.endswith(b": command not found\n"):
            err = b"bash: " + err
        return code, out, err

    def cmd_echo(self, args):
        newline = not (args and args[0] == "-n")
        return 0, (" ".join(args[0 if newline else 1:]) + ("\n" if newline else "")).encode(), b""

    def cmd_test(self, args):
        if len(args) == 2 and args[0] in ("-d", "-f", "-e"):
            node = self.fs.get(self.path(args[1]))
            ok = node is not None and (args[0] == "-e" or node["dir"] == (args[0] == "-d"))
            return (0 if ok else 1), b"", b""
        return (0 if len(args) == 1 and args[0] else 1), b"", b""

    def cmd_cat(self, args):
        out, err, code = b"", b"", 0
        for arg in args:
            node = self.fs.get(self.path(arg))
            if node is None or node["dir"]:
                code = 1
                err += ("cat: %s: %s\n" % (arg, "Is a directory" if node else "No such file or directory")).encode()
            else:
                out += node["data"]
        return code, out, err

    def cmd_ls(self, args):
        flags = "".join(a[1:] for a in args if a.startswith("-"))
        targets = [a for a in args if not a.startswith("-")] or ["."]
        out, err, code = [], b"", 0
        for arg in targets:
            p = self.path(arg)
            node = self.fs.get(p)
            if node is None:
                err += ("ls: cannot access '%s': No such file or directory\n" % arg).encode()
                code = 2
                continue
            names = [n for n in self.fs.children(p) if "a" in flags or not n.startswith(".")] if node["dir"] \
                else [arg]
            if len(targets) > 1 and node["dir"]:
                out.append("%s:" % arg)
            for n in names:
                if "l" in flags:
                    child = self.fs.get(p if not node["dir"] else posixpath.join(p, n))
                    mode = ("d" if child["dir"] else "-") + "".join(
                        c if child["mode"] & (1 << (8 - i)) else "-" for i, c in enumerate("rwxrwxrwx"))
                    size = 4096 if child["dir"] else len(child["data"])
                    stamp = time.strftime("%b %d %H:%M", time.gmtime(child["mtime"]))
                    out.append("%s 1 root root %8d %s %s" % (mode, size, stamp, n))
                else:
                    out.append(n)
        return code, ("\n".join(out) + "\n" if out else "").encode(), err

    def cmd_mkdir(self, args):
        parents = "-p" in args
        err, code = b"", 0
        for arg in (a for a in args if not a.startswith("-")):
            problem = self.fs.mkdir(self.path(arg), parents)
            if problem:
                err += ("mkdir: cannot create directory '%s': %s\n" % (arg, problem)).encode()
                code = 1
        return code, b"", err

    def cmd_rm(self, args):
        flags = "".join(a[1:] for a in args if a.startswith("-"))
        err, code = b"", 0
        for arg in (a for a in args if not a.startswith("-")):
            p = self.path(arg)
            node = self.fs.get(p)
            if node is None:
                if "f" not in flags:
                    err += ("rm: cannot remove '%s': No such file or directory\n" % arg).encode()
                    code = 1
            elif node["dir"] and "r" not in flags.lower():
                err += ("rm: cannot remove '%s': Is a directory\n" % arg).encode()
                code = 1
            else:
                self.fs.remove(p)
        return code, b"", err

    def cmd_wc(self, args):
        files = [a for a in args if not a.startswith("-")]
        if not files:
            return 0, b"0\n", b""
        out, err, code = b"", b"", 0
        for arg in files:
            node = self.fs.get(self.path(arg))
            if node is None or node["dir"]:
                err += ("wc: %s: %s\n" % (arg, "Is a directory" if node else "No such file or directory")).encode()
                code = 1
            else:
                out += ("%d %s\n" % (node["data"].count(b"\n"), arg)).encode()
        return code, out, err

    def cmd_sed(self, args):
        quiet = "-n" in args
        rest = [a for a in args if a != "-n"]
        if not rest:
            return 1, b"", b"Usage: sed [OPTION]... {script-only-if-no-other-script} [input-file]...\n"
        script, files = rest[0], rest[1:]
        m = re.fullmatch(r"(\d+|\$)(?:,(\d+|\$))?p", script)
        if m is None:
            return 1, b"", ("sed: -e expression #1, char 1: unknown command: `%s'\n" % (script[:1] or " ")).encode()
        data = b""
        for arg in files:
            node = self.fs.get(self.path(arg))
            if node is None or node["dir"]:
                return 2, b"", ("sed: can't read %s: %s\n" % (arg, "Is a directory" if node
                                                              else "No such file or directory")).encode()
            data += node["data"]
        lines = data.splitlines(keepends=True)
        last = len(lines)
        lo = last if m.group(1) == "$" else int(m.group(1))
        hi = lo if m.group(2) is None else last if m.group(2) == "$" else int(m.group(2))
        picked = b"".join(lines[max(lo, 1) - 1:hi])
        return 0, picked if quiet else data + picked, b""

    def cmd_ip(self, args):
        words = [a for a in args if not a.startswith("-")]
        if not words or words[0] not in ("a", "addr", "address") or words[1:2] not in ([], ["show"], ["list"]):
            return 255, b"", ('Object "%s" is unknown, try "ip help".\n' % (words[0] if words else "")).encode()
        lines = ["1: lo: <LOOPBACK,UP,LOWER_UP> mtu 65536 qdisc noqueue state UNKNOWN group default qlen 1000",
                 "    link/loopback 00:00:00:00:00:00 brd 00:00:00:00:00:00",
                 "    inet 127.0.0.1/8 scope host lo", "       valid_lft forever preferred_lft forever"]
        index = 2
        for i, ep in enumerate(ep for ep in self.c.networks.values() if ep["IPAddress"]):
            name = "eth%d" % i
            lines += ["%d: %s@if%d: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 qdisc noqueue state UP group default"
                      % (index, name, index + 100),
                      "    link/ether %s brd ff:ff:ff:ff:ff:ff link-netnsid 0" % ep["MacAddress"],
                      "    inet %s/%d scope global %s" % (ep["IPAddress"], ep["IPPrefixLen"], name),
                      "       valid_lft forever preferred_lft forever"]
            index += 1
        return 0, ("\n".join(lines) + "\n").encode(), b""

    def nginx_check(self):
        main = "/etc/nginx/nginx.conf"
        if self.fs.get(main) is None:
            return 'nginx: [emerg] open() "%s" failed (2: No such file or directory)' % main
        files = [main] + ["/etc/nginx/conf.d/" + n for n in self.fs.children("/etc/nginx/conf.d")
                          if n.endswith(".conf")] if self.fs.get("/etc/nginx/conf.d") else [main]
        for path in files:
            depth = 0
            text = self.fs.get(path)["data"].decode(errors="replace")
            for number, line in enumerate(text.splitlines(), 1):
                for ch in re.sub(r"#.*|\"[^\"]*\"|'[^']*'", "", line):
                    depth += {"{": 1, "}": -1}.get(ch, 0)
                    if depth < 0:
                        return 'nginx: [emerg] unexpected "}" in %s:%d' % (path, number)
            if depth > 0:
                return 'nginx: [emerg] unexpected end of file, expecting "}" in %s:%d' \
                       % (path, len(text.splitlines()) + 1)
        return None

    def cmd_nginx(self, args):
        stamp = time.strftime("%Y/%m/%d %H:%M:%S", time.gmtime())
        if args[:1] == ["-v"]:
            return 0, b"", b"nginx version: nginx/1.13.3\n"
        if args[:1] not in (["-t"], ["-s"]):
            return 1, b"", b"nginx: [emerg] bind() to 0.0.0.0:80 failed (98: Address already in use)\n"
        problem = self.nginx_check()
        if problem:
            entry = "%s [emerg] 1#1: %s\n" % (stamp, problem[len("nginx: [emerg] "):])
            self.fs.append("/var/log/nginx/error.log", entry.encode())
            tail = "\nnginx: configuration file /etc/nginx/nginx.conf test failed\n" if args[0] == "-t" else "\n"
            return 1, b"", (problem + tail).encode()
        if args[0] == "-t":
            return 0, b"", (b"nginx: the configuration file /etc/nginx/nginx.conf syntax is ok\n"
                            b"nginx: configuration file /etc/nginx/nginx.conf test is successful\n")
        if args[1:2] not in (["reload"], ["reopen"], ["stop"], ["quit"]):
            return 1, b"", ('nginx: invalid option: "-s %s"\n' % " ".join(args[1:2])).encode()
        self.fs.append("/var/log/nginx/error.log", ("%s [notice] %d#%d: signal process started\n"
                                                     % (stamp, self.engine.next_pid, self.engine.next_pid)).encode())
        return 0, b"", b""

    def cmd_docker(self, args):
        try:
            return self.docker_cli(list(args))
        except ApiError as e:
            return 1, b"", ("Error response from daemon: %s\n" % e).encode()

    def docker_cli(self, args):
        host = None
        while args and args[0].startswith("-"):
            opt = args.pop(0)
            if opt in ("-H", "--host") and args:
                host = args.pop(0)
            elif opt.startswith(("-H=", "--host=")):
                host = opt.split("=", 1)[1]
        if host and urlsplit(host).port not in (None, self.engine.port):
            return 1, b"", ("Cannot connect to the Docker daemon at %s. Is the docker daemon running?\n"
                            % host).encode()
        cmd = " ".join(args[:2])
        if cmd == "stack deploy":
            return self.stack_deploy(args[2:])
        if cmd in ("stack rm", "stack remove", "stack down"):
            return self.stack_rm(args[2:])
        if cmd == "service scale":
            return self.service_scale(args[2:])
        if cmd == "service update":
            return self.service_update(args[2:])
        return 1, b"", ("docker: '%s' is not a docker command.\nSee 'docker --help'\n" % cmd).encode()

    def stack_deploy(self, args):
        compose, name, i = None, None, 0
        while i < len(args):
            if args[i] in ("-c", "--compose-file") and i + 1 < len(args):
                compose, i = args[i + 1], i + 2
            elif args[i].startswith("--compose-file="):
                compose, i = args[i].split("=", 1)[1], i + 1
            elif args[i].startswith("-"):
                i += 1
            else:
                name, i = args[i], i + 1
        if not compose or not name:
            return 1, b"", b'"docker stack deploy" requires exactly 1 argument(s).\n'
        node = self.fs.get(self.path(compose))
        if node is None or node["dir"]:
            return 1, b"", ("open %s: no such file or directory\n" % self.path(compose)).encode()
        env = dict(e.split("=", 1) for e in self.c.config["Env"] if "=" in e)
        try:
            data = yaml_load(substitute_env(node["data"].decode("utf-8"), env)) or {}
        except (ValueError, AttributeError, IndexError) as e:
            return 1, b"", ("%s\n" % e).encode()
        if not isinstance(data, dict) or not isinstance(data.get("services") or {}, dict):
            return 1, b"", b"Top-level object must be a mapping\n"
        services = data.get("services") or {}
        eng, out = self.engine, []
        labels = {"com.docker.stack.namespace": name}
        net = eng.net_by_name(name + "_default")
        if net is None:
            eng.overlay_subnets += 1
            net = eng.add_network(name + "_default", "overlay", "10.0.%d.0/24" % eng.overlay_subnets, "swarm",
                                  labels=dict(labels))
            out.append("Creating network %s_default" % name)
        for short, conf in services.items():
            conf = conf or {}
            full = "%s_%s" % (name, short)
            if not conf.get("image"):
                return 1, "\n".join(out).encode(), ("Service %s has neither an image nor a build context "
                                                    "specified. At least one must be provided.\n" % short).encode()
            try:
                spec = self.service_spec(full, conf, labels, net)
            except ValueError as e:
                return 1, "\n".join(out).encode(), ("%s\n" % e).encode()
            svc = eng.find_service(full)
            clash = self.port_clash(spec, svc)
            if clash:
                return 1, ("\n".join(out) + "\n").encode(), clash.encode()
            if svc is None:
                out.append("Creating service " + full)
                svc = {"ID": swarm_id(), "Version": {"Index": eng.bump()}, "CreatedAt": now_str(),
                       "UpdatedAt": now_str(), "Spec": spec, "Endpoint": {}}
                eng.services[svc["ID"]] = svc
            else:
                out.append("Updating service %s (id: %s)" % (full, svc["ID"]))
                changed = svc["Spec"]["TaskTemplate"] != spec["TaskTemplate"]
                self.replace_spec(svc, spec)
                if changed:
                    for task in eng.service_tasks(svc):
                        if task["DesiredState"] == "running":
                            eng.end_task(task, "shutdown", "shutdown")
            self.set_endpoint(svc)
            eng.reconcile(svc)
        return 0, ("\n".join(out) + "\n").encode(), b""

    def service_spec(self, full, conf, labels, net):
        deploy = conf.get("deploy") or {}
        env = conf.get("environment") or []
        if isinstance(env, dict):
            env = ["%s=%s" % (k, "" if v is None else v) for k, v in env.items()]
        c_labels = conf.get("labels") or {}
        if isinstance(c_labels, list):
            c_labels = dict((str(x).split("=", 1) + [""])[:2] for x in c_labels)
        s_labels = deploy.get("labels") or {}
        if isinstance(s_labels, list):
            s_labels = dict((str(x).split("=", 1) + [""])[:2] for x in s_labels)
        command = conf.get("command")
        if isinstance(command, str):
            command = shlex.split(command)
        ports = []
        for item in conf.get("ports") or []:
            if isinstance(item, dict):
                ports.append({"Protocol": item.get("protocol", "tcp"), "TargetPort": int(item["target"]),
                              "PublishedPort": int(item.get("published") or 0),
                              "PublishMode": item.get("mode", "ingress")})
                continue
            text, _, proto = str(item).partition("/")
            parts = text.split(":")
            target, published = parts[-1], (parts[-2] if len(parts) > 1 else "")
            t_lo, _, t_hi = target.partition("-")
            p_lo, _, _ = published.partition("-")
            if not t_lo.isdigit() or (p_lo and not p_lo.isdigit()):
                raise ValueError("Invalid port: %s" % item)
            for k in range(int(t_hi or t_lo) - int(t_lo) + 1):
                ports.append({"Protocol": proto or "tcp", "TargetPort": int(t_lo) + k,
                              "PublishedPort": int(p_lo) + k if p_lo else 0, "PublishMode": "ingress"})
        mode = ({"Global": {}} if deploy.get("mode") == "global"
                else {"Replicated": {"Replicas": int(deploy.get("replicas", 1))}})
        container_labels = dict(c_labels, **labels)
        return {"Name": full, "Labels": dict(s_labels, **labels),
                "TaskTemplate": {"ContainerSpec": {"Image": conf["image"], "Labels": container_labels,
                                                   "Env": env or None, "Args": command},
                                 "Resources": {}, "RestartPolicy": {"Condition": "any", "MaxAttempts": 0},
                                 "Placement": {},
                                 "Networks": [{"Target": net["Id"], "Aliases": [full.split("_", 1)[1]]}],
                                 "ForceUpdate": 0, "Runtime": "container"},
                "Mode": mode, "EndpointSpec": {"Mode": "vip", "Ports": ports}}

    def port_clash(self, spec, svc):
        for other in self.engine.services.values():
            if other is svc:
                continue
            taken = {(p["PublishedPort"], p["Protocol"]) for p in other["Endpoint"].get("Ports") or []}
            for p in spec["EndpointSpec"]["Ports"]:
                if (p["PublishedPort"], p["Protocol"]) in taken:
                    return ("failed to create service %s: Error response from daemon: rpc error: code = 3 desc = "
                            "port '%d' is already in use by service '%s' (%s) as an ingress port\n"
                            % (spec["Name"], p["PublishedPort"], other["Spec"]["Name"], other["ID"]))
        return None

    def replace_spec(self, svc, spec):
        svc["PreviousSpec"] = svc["Spec"]
        svc["Spec"] = spec
        svc["Version"]["Index"] = self.engine.bump()
        svc["UpdatedAt"] = now_str()

    def set_endpoint(self, svc):
        eng = self.engine
        old = {(p["TargetPort"], p["Protocol"]): p["PublishedPort"] for p in svc["Endpoint"].get("Ports") or []}
        taken = {p["PublishedPort"] for s in eng.services.values() for p in s["Endpoint"].get("Ports") or []}
        ports = []
        for p in svc["Spec"]["EndpointSpec"]["Ports"]:
            published = p["PublishedPort"] or old.get((p["TargetPort"], p["Protocol"]))
            if not published:
                published = 30000
                while published in taken:
                    published += 1
            taken.add(published)
            ports.append(dict(p, PublishedPort=published))
        svc["Endpoint"] = {"Spec": svc["Spec"]["EndpointSpec"]}
        if ports:
            svc["Endpoint"]["Ports"] = ports
        vips = [{"NetworkID": n["Target"], "Addr": "10.0.0.2/24"} for n in svc["Spec"]["TaskTemplate"]["Networks"]]
        if ports:
            vips.insert(0, {"NetworkID": eng.net_by_name("ingress")["Id"], "Addr": "10.255.0.5/16"})
        svc["Endpoint"]["VirtualIPs"] = vips

    def stack_rm(self, args):
        if len(args) != 1:
            return 1, b"", b'"docker stack rm" requires exactly 1 argument(s).\n'
        eng, out = self.engine, []
        for svc in [s for s in eng.services.values()
                    if s["Spec"]["Labels"].get("com.docker.stack.namespace") == args[0]]:
            out.append("Removing service " + svc["Spec"]["Name"])
            for task in eng.service_tasks(svc):
                eng.end_task(task, "shutdown", "shutdown", remove_container=True)
                del eng.tasks[task["ID"]]
            del eng.services[svc["ID"]]
        for net in [n for n in eng.networks.values() if n["Labels"].get("com.docker.stack.namespace") == args[0]]:
            out.append("Removing network " + net["Name"])
            del eng.networks[net["Id"]]
        if not out:
            return 0, ("Nothing found in stack: %s\n" % args[0]).encode(), b""
        return 0, ("\n".join(out) + "\n").encode(), b""

    def service_scale(self, args):
        out, err, code = [], b"", 0
        for arg in (a for a in args if not a.startswith("-")):
            name, _, count = arg.partition("=")
            svc = self.engine.find_service(name)
            if not count.isdigit():
                err += ("invalid replicas value %s: invalid syntax\n" % count).encode()
                code = 1
            elif svc is None:
                err += ("Error: No such service: %s\n" % name).encode()
                code = 1
            elif "Replicated" not in svc["Spec"]["Mode"]:
                err += ("%s: scale can only be used with replicated mode\n" % name).encode()
                code = 1
            else:
                spec = json.loads(json.dumps(svc["Spec"]))
                spec["Mode"]["Replicated"]["Replicas"] = int(count)
                self.replace_spec(svc, spec)
                self.engine.reconcile(svc)
                out.append("%s scaled to %s" % (name, count))
        return code, ("\n".join(out) + "\n" if out else "").encode(), err

    def service_update(self, args):
        force, image, names, i = False, None, [], 0
        while i < len(args):
            if args[i] == "--force":
                force = True
            elif args[i] == "--image" and i + 1 < len(args):
                image, i = args[i + 1], i + 1
            elif args[i].startswith("--image="):
                image = args[i].split("=", 1)[1]
            elif not args[i].startswith("-"):
                names.append(args[i])
            i += 1
        if len(names) != 1:
            return 1, b"", b'"docker service update" requires exactly 1 argument(s).\n'
        svc = self.engine.find_service(names[0])
        if svc is None:
            return 1, b"", ("Error: No such service: %s\n" % names[0]).encode()
        spec = json.loads(json.dumps(svc["Spec"]))
        if image:
            spec["TaskTemplate"]["ContainerSpec"]["Image"] = image
        if force:
            spec["TaskTemplate"]["ForceUpdate"] += 1
        changed = spec["TaskTemplate"] != svc["Spec"]["TaskTemplate"]
        self.replace_spec(svc, spec)
        if changed:
            for task in self.engine.service_tasks(svc):
                if task["DesiredState"] == "running":
                    self.engine.end_task(task, "shutdown", "shutdown")
        self.engine.reconcile(svc)
        return 0, (names[0] + "\n").encode(), b""


# ------------------------------------------------------------------------------------------------------------------
# HTTP

def frame(stream, data):
    return bytes([stream, 0, 0, 0]) + len(data).to_bytes(4, "big") + data


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    engine = None

    def version_string(self):
        return "Docker/%s (linux)" % SERVER_VERSION

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), fmt % args))

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def do_HEAD(self):
        self.dispatch("HEAD")

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def json_body(self):
        raw = self.body
        if not raw.strip():
            return {}
        try:
            return json.loads(raw)
        except ValueError:
            raise ApiError(400, "invalid JSON body")

    def send(self, status, payload=None, content_type="application/json", headers=None):
        data = b""
        if payload is not None:
            data = payload if isinstance(payload, bytes) else (json.dumps(payload) + "\n").encode()
        self.send_response(status)
        self.common_headers()
        for key, val in (headers or {}).items():
            self.send_header(key, val)
        if status != 204 and status != 304:
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD" and status not in (204, 304):
            self.wfile.write(data)

    def common_headers(self):
        self.send_header("Api-Version", API_VERSION)
        self.send_header("Docker-Experimental", "false")
        self.send_header("Ostype", "linux")

    def start_chunked(self, content_type):
        self.send_response(200)
        self.common_headers()
        self.send_header("Content-Type", content_type)
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()

    def chunk(self, data):
        if data:
            self.wfile.write(b"%x\r\n%s\r\n" % (len(data), data))
            self.wfile.flush()

    def end_chunked(self):
        try:
            self.wfile.write(b"0\r\n\r\n")
            self.wfile.flush()
        except OSError:
            self.close_connection = True

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = re.sub(r"/+", "/", unquote(url.path))
        version = re.match(r"^/v(\d+)\.(\d+)(/.*)$", path)
        if version:
            path = version.group(3)
            if (int(version.group(1)), int(version.group(2))) > tuple(int(x) for x in API_VERSION.split(".")):
                self.body = self.read_body()
                return self.send(400, {"message": "client version %s.%s is too new. Maximum supported API version "
                                                  "is %s" % (version.group(1), version.group(2), API_VERSION)})
        self.query = parse_qs(url.query, keep_blank_values=True)
        try:
            self.body = self.read_body()
            for verb, pattern, name in ROUTES:
                m = re.fullmatch(pattern, path)
                if m and (verb == method or (verb == "GET" and method == "HEAD" and name != "archive_get")):
                    return getattr(self, "h_" + name)(*m.groups())
            if any(re.fullmatch(p, path) for _, p, _ in ROUTES):
                raise ApiError(405, "method not allowed")
            raise ApiError(404, "page not found")
        except ApiError as e:
            self.send(e.status, {"message": str(e)})
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True

    def q(self, key, default=""):
        return self.query.get(key, [default])[0]

    # --- system -------------------------------------------------------------------------------------------------
    def h_ping(self):
        self.send(200, b"OK", "text/plain; charset=utf-8")

    def h_version(self):
        self.send(200, {"Version": SERVER_VERSION, "ApiVersion": API_VERSION, "MinAPIVersion": MIN_API_VERSION,
                        "GitCommit": "cec0b72", "GoVersion": "go1.8.3", "Os": "linux", "Arch": "amd64",
                        "KernelVersion": os.uname().release, "BuildTime": "2017-09-05T20:00:25.000000000+00:00"})

    def h_info(self):
        e = self.engine
        with e.lock:
            states = [c.status for c in e.containers.values()]
            node_id = e.node_id()
            self.send(200, {
                "ID": e.engine_id, "Containers": len(states), "ContainersRunning": states.count("running"),
                "ContainersPaused": states.count("paused"),
                "ContainersStopped": len(states) - states.count("running") - states.count("paused"),
                "Images": len(e.images), "Driver": "overlay2", "DriverStatus": [["Backing Filesystem", "extfs"]],
                "SystemStatus": None, "Plugins": {"Volume": ["local"], "Network": ["bridge", "host", "overlay"],
                                                  "Log": ["json-file"]},
                "MemoryLimit": True, "SwapLimit": True, "KernelMemory": True, "CpuCfsPeriod": True,
                "CpuCfsQuota": True, "CPUShares": True, "CPUSet": True, "IPv4Forwarding": True,
                "BridgeNfIptables": True, "BridgeNfIp6tables": True, "Debug": False, "NFd": 40,
                "OomKillDisable": True, "NGoroutines": 60, "SystemTime": now_str(), "LoggingDriver": "json-file",
                "CgroupDriver": "cgroupfs", "NEventsListener": 0, "KernelVersion": os.uname().release,
                "OperatingSystem": "Docker Engine stand-in (Python)", "OSType": "linux", "Architecture": "x86_64",
                "IndexServerAddress": "https://index.docker.io/v1/",
                "RegistryConfig": {"InsecureRegistryCIDRs": ["127.0.0.0/8"], "IndexConfigs": {}, "Mirrors": []},
                "NCPU": e.ncpu, "MemTotal": e.mem_total, "DockerRootDir": "/var/lib/docker", "HttpProxy": "",
                "HttpsProxy": "", "NoProxy": "", "Name": e.hostname, "Labels": [], "ExperimentalBuild": False,
                "ServerVersion": SERVER_VERSION, "ClusterStore": "", "ClusterAdvertise": "",
                "Swarm": {"NodeID": node_id, "NodeAddr": e.addr, "LocalNodeState": "active",
                          "ControlAvailable": True, "Error": "",
                          "RemoteManagers": [{"NodeID": node_id, "Addr": e.addr + ":2377"}],
                          "Nodes": len(e.nodes), "Managers": len(e.nodes),
                          "Cluster": {"ID": e.swarm_cluster_id, "Version": {"Index": e.index},
                                      "CreatedAt": now_str(e.boot), "UpdatedAt": now_str(),
                                      "Spec": {"Name": "default", "Labels": {}}}},
                "LiveRestoreEnabled": False, "Isolation": "", "InitBinary": "docker-init", "SecurityOptions": []})

    # --- images -------------------------------------------------------------------------------------------------
    def h_images_list(self):
        with self.engine.lock:
            images = sorted(self.engine.images.values(), key=lambda i: -i["Created"])
            self.send(200, [self.engine.image_summary(i) for i in images])

    def h_images_create(self):
        ref = self.q("fromImage")
        if not ref:
            raise ApiError(400, "fromImage or fromSrc is required")
        name, tag = parse_ref(ref)
        if self.q("tag"):
            tag = self.q("tag")
        full = "%s:%s" % (name, tag)
        with self.engine.lock:
            present = self.engine.find_image(full) is not None
        digest = hashlib.sha256(full.encode()).hexdigest()
        repo = name if "/" in name else "library/" + name
        lines = [{"status": "Pulling from " + repo, "id": tag}]
        if not present:
            for layer in (digest[:12], digest[12:24]):
                total = int(layer[:5], 16) * 100 + 1000
                lines += [{"status": "Pulling fs layer", "progressDetail": {}, "id": layer},
                          {"status": "Downloading", "progressDetail": {"current": total // 2, "total": total},
                           "progress": "[========================>                          ] %dkB/%dkB"
                                       % (total // 2048, total // 1024), "id": layer},
                          {"status": "Verifying Checksum", "progressDetail": {}, "id": layer},
                          {"status": "Download complete", "progressDetail": {}, "id": layer},
                          {"status": "Extracting", "progressDetail": {"current": total, "total": total},
                           "progress": "[==================================================>] %dkB/%dkB"
                                       % (total // 1024, total // 1024), "id": layer},
                          {"status": "Pull complete", "progressDetail": {}, "id": layer}]
        lines += [{"status": "Digest: sha256:" + digest[::-1]},
                  {"status": "Status: %s for %s" % ("Image is up to date" if present else "Downloaded newer image",
                                                    full)}]
        self.start_chunked("application/json")
        for line in lines:
            self.chunk((json.dumps(line) + "\r\n").encode())
            time.sleep(0.02)
        with self.engine.lock:
            self.engine.add_image(full)
        self.end_chunked()

    # --- containers ---------------------------------------------------------------------------------------------
    def h_containers_create(self):
        body = self.json_body()
        with self.engine.lock:
            c = self.engine.create_container(self.q("name"), body)
            self.send(201, {"Id": c.id, "Warnings": None})

    def h_containers_list(self):
        e = self.engine
        filters = read_filters(self.query)
        check_filters(filters, ("id", "name", "label", "status", "ancestor", "network", "exited", "before",
                                "since", "volume", "health", "isolation", "is-task", "publish", "expose"))
        show_all = truthy(self.q("all", "0")) or "status" in filters
        with e.lock:
            out = []
            for c in sorted(e.containers.values(), key=lambda x: -x.created):
                if not show_all and c.status not in ("running", "paused"):
                    continue
                if "id" in filters and not any(c.id.startswith(v) for v in filters["id"]):
                    continue
                if "name" in filters and not any(re.search(re.escape(v) if not valid_regex(v) else v, c.name)
                                                 for v in filters["name"]):
                    continue
                if "label" in filters and not labels_match(c.config["Labels"], filters["label"]):
                    continue
                if "status" in filters and c.status not in filters["status"]:
                    continue
                if "ancestor" in filters and not any(e.find_image(v) and e.find_image(v)["Id"] == c.image_id
                                                     for v in filters["ancestor"]):
                    continue
                if "network" in filters and not set(filters["network"]) & set(c.networks):
                    continue
                if "exited" in filters and (c.status != "exited" or str(c.exit_code) not in filters["exited"]):
                    continue
                out.append(e.container_summary(c))
            limit = int(self.q("limit", "-1") or -1)
            self.send(200, out[:limit] if limit > 0 else out)

    def h_container_inspect(self, ref):
        with self.engine.lock:
            self.send(200, self.engine.container_inspect(self.engine.find_container(ref)))

    def h_container_action(self, ref, action):
        e = self.engine
        with e.lock:
            c = e.find_container(ref)
            if action == "start":
                if c.status in ("running", "paused"):
                    return self.send(304)
                e.start(c)
            elif action == "stop":
                if c.status not in ("running", "paused"):
                    return self.send(304)
                e.stop(c)
            elif action == "restart":
                if c.status in ("running", "paused"):
                    e.stop(c, 0, "stopped for restart")
                e.start(c)
            elif action == "kill":
                if c.status not in ("running", "paused"):
                    raise ApiError(409, "Cannot kill container: %s: Container %s is not running" % (ref, c.id))
                signal = self.q("signal", "KILL").upper().replace("SIG", "")
                if signal in ("KILL", "9", "TERM", "15", "INT", "2", "QUIT", "3"):
                    e.stop(c, {"KILL": 137, "9": 137, "INT": 130, "2": 130, "QUIT": 131, "3": 131}.get(signal, 143),
                           "killed")
            elif action == "pause":
                if c.status == "paused":
                    raise ApiError(409, "Container %s is already paused" % c.id)
                if c.status != "running":
                    raise ApiError(409, "Container %s is not running" % c.id)
                e.accumulate(c)
                c.status = "paused"
                e.log(c, "stub: container paused")
            elif action == "unpause":
                if c.status != "paused":
                    raise ApiError(409, "Container %s is not paused" % c.id)
                c.ctr_t = time.time()
                c.status = "running"
                e.log(c, "stub: container unpaused")
            e.after_container_change(c)
            e.changed.notify_all()
            self.send(204)

    def h_container_update(self, ref):
        body = self.json_body()
        e = self.engine
        with e.lock:
            c = e.find_container(ref)
            e.check_cpuset(body.get("CpusetCpus"))
            if 0 < int(body.get("Memory") or 0) < 4 * 1024 * 1024:
                raise ApiError(400, "Minimum memory limit allowed is 4MB")
            e.accumulate(c)
            for key in ("CpuShares", "Memory", "MemorySwap", "MemoryReservation", "CpuPeriod", "CpuQuota",
                        "BlkioWeight"):
                if body.get(key) is not None:
                    c.host_config[key] = int(body[key])
            for key in ("CpusetCpus", "CpusetMems"):
                if body.get(key) is not None:
                    c.host_config[key] = body[key]
            if body.get("RestartPolicy"):
                c.host_config["RestartPolicy"] = body["RestartPolicy"]
            self.send(200, {"Warnings": None})

    def h_container_delete(self, ref):
        e = self.engine
        with e.lock:
            c = e.find_container(ref)
            if c.status in ("running", "paused") and not truthy(self.q("force", "0")):
                raise ApiError(409, "You cannot remove a %s container %s. Stop the container before attempting "
                                    "removal or force remove" % (c.status, c.id))
            e.remove(c, truthy(self.q("v", "0")))
            e.after_container_change(c)
            self.send(204)

    def h_container_load(self, ref):
        body = self.json_body()
        e = self.engine
        with e.lock:
            c = e.find_container(ref)
            e.accumulate(c)
            for key in ("cpu", "memory", "rx", "tx"):
                if body.get(key) is not None:
                    c.load[key] = float(body[key])
            self.send(200, e.rates(c))

    def h_container_stats(self, ref):
        e = self.engine
        stream = truthy(self.q("stream", "1"))
        with e.lock:
            c = e.find_container(ref)
            doc = e.stats(c)
        if not stream:
            return self.send(200, doc)
        self.start_chunked("application/json")
        try:
            while True:
                self.chunk((json.dumps(doc) + "\n").encode())
                time.sleep(1)
                with e.lock:
                    if c.id not in e.containers:
                        break
                    doc = e.stats(c, doc if doc["read"] != ZERO_TIME else None)
            self.end_chunked()
        except OSError:
            self.close_connection = True

    def h_container_logs(self, ref):
        e = self.engine
        streams = {1} if truthy(self.q("stdout", "0")) else set()
        if truthy(self.q("stderr", "0")):
            streams.add(2)
        if not streams:
            raise ApiError(400, "Bad parameters: you must choose at least one stream")
        follow, stamps = truthy(self.q("follow", "0")), truthy(self.q("timestamps", "0"))
        since = float(self.q("since", "0") or 0)
        tail = self.q("tail", "all")
        with e.lock:
            c = e.find_container(ref)
            entries = [x for x in c.logs if x[1] in streams and x[0] >= since]
            if tail.isdigit():
                entries = entries[len(entries) - int(tail):] if int(tail) else []
            sent = len(c.logs)
            tty = c.config["Tty"]

        def encode(entry):
            data = (now_str(entry[0]) + " ").encode() + entry[2] if stamps else entry[2]
            return data if tty else frame(entry[1], data)

        self.start_chunked("application/vnd.docker.raw-stream")
        try:
            self.chunk(b"".join(encode(x) for x in entries))
            while follow:
                with e.lock:
                    alive = c.id in e.containers and c.status in ("running", "paused")
                    if alive:
                        e.changed.wait(1)
                    fresh = [x for x in c.logs[sent:] if x[1] in streams]
                    sent = len(c.logs)
                self.chunk(b"".join(encode(x) for x in fresh))
                if not alive:
                    break
            self.end_chunked()
        except OSError:
            self.close_connection = True

    def path_stat(self, c, path):
        node = c.fs.get(path)
        if node is None:
            raise ApiError(404, "Could not find the file %s in container %s" % (path, c.name[1:]))
        mode = node["mode"] | ((1 << 31) if node["dir"] else 0)
        stat = {"name": posixpath.basename(path) or "/", "size": 4096 if node["dir"] else len(node["data"]),
                "mode": mode, "mtime": now_str(node["mtime"]), "linkTarget": ""}
        return node, base64.b64encode(json.dumps(stat).encode()).decode()

    def h_archive_head(self, ref):
        with self.engine.lock:
            c = self.engine.find_container(ref)
            _, stat = self.path_stat(c, FileSystem.norm(self.q("path") or "/"))
            self.send(200, headers={"X-Docker-Container-Path-Stat": stat})

    def h_archive_get(self, ref):
        with self.engine.lock:
            c = self.engine.find_container(ref)
            path = FileSystem.norm(self.q("path") or "/")
            node, stat = self.path_stat(c, path)
            buf = io.BytesIO()
            base = posixpath.basename(path) or "."
            with tarfile.open(fileobj=buf, mode="w", format=tarfile.GNU_FORMAT) as tar:
                for full, item in c.fs.walk(path):
                    info = tarfile.TarInfo(posixpath.join(base, posixpath.relpath(full, path)) if full != path
                                           else base)
                    info.mode, info.mtime, info.uname, info.gname = item["mode"], int(item["mtime"]), "root", "root"
                    if item["dir"]:
                        info.type = tarfile.DIRTYPE
                        tar.addfile(info)
                    else:
                        info.size = len(item["data"])
                        tar.addfile(info, io.BytesIO(item["data"]))
            self.send(200, buf.getvalue(), "application/x-tar", {"X-Docker-Container-Path-Stat": stat})

    def h_archive_put(self, ref):
        e = self.engine
        with e.lock:
            c = e.find_container(ref)
            path = FileSystem.norm(self.q("path") or "/")
            node = c.fs.get(path)
            if node is None:
                raise ApiError(404, "Could not find the file %s in container %s" % (path, c.name[1:]))
            if not node["dir"]:
                raise ApiError(400, "extraction point is not a directory")
            body = self.body
            try:
                padded = body + b"\0" * (-len(body) % 512 + 1024)
                with tarfile.open(fileobj=io.BytesIO(padded), mode="r:") as tar:
                    members = tar.getmembers()
                    for member in members:
                        if member.isfile() and member.offset_data + member.size > len(body):
                            raise tarfile.ReadError("unexpected EOF")
                    for member in members:
                        target = FileSystem.norm(member.name, path)
                        if not (target + "/").startswith(path.rstrip("/") + "/"):
                            continue
                        if member.isdir():
                            c.fs.write(target, b"", member.mode or 0o755, is_dir=True)
                        elif member.isfile():
                            c.fs.write(target, tar.extractfile(member).read(), member.mode or 0o644)
            except tarfile.TarError as err:
                raise ApiError(500, "Error processing tar file(exit status 1): %s" % err)
            self.send(200, b"", "text/plain")

    # --- exec ---------------------------------------------------------------------------------------------------
    def h_exec_create(self, ref):
        body = self.json_body()
        e = self.engine
        with e.lock:
            c = e.find_container(ref)
            if c.status == "paused":
                raise ApiError(409, "Container %s is paused, unpause the container before exec" % c.id)
            if c.status != "running":
                raise ApiError(409, "Container %s is not running" % c.id)
            if not body.get("Cmd"):
                raise ApiError(400, "No exec command specified")
            exec_id = secrets.token_hex(32)
            e.execs[exec_id] = {"ID": exec_id, "Running": False, "ExitCode": None, "ContainerID": c.id,
                                "ProcessConfig": {"tty": bool(body.get("Tty")), "entrypoint": body["Cmd"][0],
                                                  "arguments": body["Cmd"][1:],
                                                  "privileged": bool(body.get("Privileged")),
                                                  "user": body.get("User") or ""},
                                "OpenStdin": bool(body.get("AttachStdin")),
                                "OpenStderr": bool(body.get("AttachStderr")),
                                "OpenStdout": bool(body.get("AttachStdout")), "CanRemove": False,
                                "DetachKeys": "", "Pid": 0, "Env": body.get("Env") or [],
                                "WorkingDir": body.get("WorkingDir") or ""}
            c.exec_ids.append(exec_id)
            self.send(201, {"Id": exec_id})

    def h_exec_inspect(self, exec_id):
        with self.engine.lock:
            ex = self.engine.execs.get(exec_id)
            if ex is None:
                raise ApiError(404, "No such exec instance: " + exec_id)
            self.send(200, {k: v for k, v in ex.items() if k not in ("Env", "WorkingDir")})

    def h_exec_start(self, exec_id):
        body = self.json_body()
        e = self.engine
        with e.lock:
            ex = e.execs.get(exec_id)
            if ex is None:
                raise ApiError(404, "No such exec instance: " + exec_id)
            if ex["ExitCode"] is not None or ex["Running"]:
                raise ApiError(409, "Error: Exec command %s has already run" % exec_id)
            c = e.containers.get(ex["ContainerID"])
            if c is None or c.status != "running":
                raise ApiError(409, "Container %s is not running" % ex["ContainerID"])
            env = dict(x.split("=", 1) for x in c.config["Env"] + ex["Env"] if "=" in x)
            shell = Shell(e, c, ex["WorkingDir"] or c.config["WorkingDir"] or "/", env)
            code, out, err = shell.run([ex["ProcessConfig"]["entrypoint"]] + ex["ProcessConfig"]["arguments"])
            ex["ExitCode"] = code
            e.log(c, out.decode(errors="replace"))
            e.log(c, err.decode(errors="replace"), 2)
        if truthy(body.get("Detach", False)):
            return self.send(200, b"", "application/json")
        tty = bool(body.get("Tty"))
        data = b""
        if ex["OpenStdout"]:
            data += out.replace(b"\n", b"\r\n") if tty else frame(1, out) if out else b""
        if ex["OpenStderr"]:
            data += err.replace(b"\n", b"\r\n") if tty else frame(2, err) if err else b""
        upgrade = (self.headers.get("Upgrade") or "").lower() == "tcp"
        self.send_response(101 if upgrade else 200)
        self.send_header("Content-Type", "application/vnd.docker.raw-stream")
        if upgrade:
            self.send_header("Connection", "Upgrade")
            self.send_header("Upgrade", "tcp")
        self.end_headers()
        self.wfile.flush()
        time.sleep(0.05)
        self.wfile.write(data)
        self.wfile.flush()
        self.close_connection = True

    # --- volumes and networks -----------------------------------------------------------------------------------
    def h_volumes_create(self):
        body = self.json_body()
        with self.engine.lock:
            vol = self.engine.create_volume(body.get("Name"), body.get("Driver"), body.get("Labels"))
            self.send(201, self.engine.volume_view(vol))

    def h_volumes_list(self):
        with self.engine.lock:
            self.send(200, {"Volumes": [self.engine.volume_view(v) for v in self.engine.volumes.values()],
                            "Warnings": None})

    def h_volume_delete(self, name):
        e = self.engine
        with e.lock:
            if name not in e.volumes:
                raise ApiError(404, "get %s: no such volume" % name)
            users = [c.id for c in e.containers.values() if any(m.get("Name") == name for m in c.mounts)]
            if users:
                raise ApiError(409, "remove %s: volume is in use - [%s]" % (name, ", ".join(users)))
            del e.volumes[name]
            self.send(204)

    def h_networks_list(self):
        with self.engine.lock:
            self.send(200, [self.engine.network_inspect(n) for n in self.engine.networks.values()])

    def h_networks_create(self):
        body = self.json_body()
        e = self.engine
        with e.lock:
            name = body.get("Name") or ""
            if not name:
                raise ApiError(400, "network name is required")
            if e.net_by_name(name):
                raise ApiError(409, "network with name %s already exists" % name)
            used = {n["IPAM"]["Config"][0]["Subnet"] for n in e.networks.values() if n["IPAM"]["Config"]}
            second = 18
            while "172.%d.0.0/16" % second in used:
                second += 1
            net = e.add_network(name, body.get("Driver") or "bridge", "172.%d.0.0/16" % second, "local",
                                body.get("Labels"), bool(body.get("Attachable")))
            self.send(201, {"Id": net["Id"], "Warning": ""})

    def h_network_connect(self, ref):
        body = self.json_body()
        e = self.engine
        with e.lock:
            net = e.find_network(ref)
            c = e.find_container(body.get("Container") or "")
            config = body.get("EndpointConfig") or {}
            aliases = config.get("Aliases") or None
            if net["Driver"] in ("host", "null") or c.host_config["NetworkMode"] in ("host", "none"):
                raise ApiError(400, "container cannot be disconnected from host network or connected to host "
                                    "network")
            if net["Scope"] == "swarm" and not net["Attachable"]:
                raise ApiError(403, "Could not attach to network %s: rpc error: code = 7 desc = network %s not "
                                    "manually attachable" % (ref, net["Name"]))
            if aliases and net["Name"] == "bridge":
                raise ApiError(400, "network-scoped alias is supported only for containers in user defined networks")
            if net["Name"] in c.networks:
                raise ApiError(403, "endpoint with name %s already exists in network %s" % (c.name[1:], net["Name"]))
            c.networks[net["Name"]] = e.endpoint(net, aliases)
            if c.status in ("running", "paused"):
                e.attach_networks(c)
            self.send(200, b"", "text/plain")

    # --- swarm --------------------------------------------------------------------------------------------------
    def h_nodes_list(self):
        filters = read_filters(self.query)
        check_filters(filters, ("id", "label", "membership", "name", "role"))
        with self.engine.lock:
            out = []
            for node in self.engine.nodes.values():
                if "id" in filters and not any(node["ID"].startswith(v) for v in filters["id"]):
                    continue
                if "label" in filters and not labels_match(node["Spec"].get("Labels"), filters["label"]):
                    continue
                if "membership" in filters and "accepted" not in filters["membership"]:
                    continue
                if "name" in filters and not any(node["Description"]["Hostname"].startswith(v)
                                                 for v in filters["name"]):
                    continue
                if "role" in filters and node["Spec"]["Role"] not in filters["role"]:
                    continue
                out.append(node)
            self.send(200, out)

    def h_node_update(self, ref):
        e = self.engine
        body = self.json_body()
        with e.lock:
            node = next((n for n in e.nodes.values() if n["ID"].startswith(ref)), None)
            if node is None:
                raise ApiError(404, "node %s not found" % ref)
            version = self.q("version")
            if not version.isdigit():
                raise ApiError(400, "invalid node version '%s': strconv.ParseUint: parsing \"%s\": invalid syntax"
                               % (version, version))
            if int(version) != node["Version"]["Index"]:
                raise ApiError(500, "rpc error: code = 2 desc = update out of sequence")
            role = body.get("Role") or ""
            availability = body.get("Availability") or ""
            if role not in ("manager", "worker"):
                raise ApiError(400, "invalid role %r" % role)
            if availability not in ("active", "pause", "drain"):
                raise ApiError(400, "invalid availability %r" % availability)
            managers = [n for n in e.nodes.values() if n["Spec"]["Role"] == "manager"]
            if role == "worker" and managers == [node]:
                raise ApiError(500, "rpc error: code = 9 desc = attempting to demote the last manager of the swarm")
            node["Spec"] = {"Name": body.get("Name") or "", "Labels": body.get("Labels") or {}, "Role": role,
                            "Availability": availability}
            if not node["Spec"]["Name"]:
                del node["Spec"]["Name"]
            node["Version"]["Index"] = e.bump()
            node["UpdatedAt"] = now_str()
            self.send(200, b"", "text/plain")

    def h_services_list(self):
        filters = read_filters(self.query)
        check_filters(filters, ("id", "label", "name", "mode"))
        with self.engine.lock:
            out = []
            for svc in self.engine.services.values():
                if "id" in filters and not any(svc["ID"].startswith(v) for v in filters["id"]):
                    continue
                if "label" in filters and not labels_match(svc["Spec"]["Labels"], filters["label"]):
                    continue
                if "name" in filters and not any(svc["Spec"]["Name"].startswith(v) for v in filters["name"]):
                    continue
                if "mode" in filters and not any(m.capitalize() in svc["Spec"]["Mode"] for m in filters["mode"]):
                    continue
                out.append(svc)
            self.send(200, out)

    def h_tasks_list(self):
        e = self.engine
        filters = read_filters(self.query)
        check_filters(filters, ("id", "label", "name", "node", "service", "desired-state"))
        for state in filters.get("desired-state", []):
            if state not in ("running", "shutdown", "accepted"):
                raise ApiError(400, "Invalid task desired state: %s" % state)
        with e.lock:
            out = []
            for task in e.tasks.values():
                svc = e.services.get(task["ServiceID"])
                name = "%s.%s" % (svc["Spec"]["Name"] if svc else "", task.get("Slot") or task["NodeID"])
                if "id" in filters and not any(task["ID"].startswith(v) for v in filters["id"]):
                    continue
                if "label" in filters and not labels_match(svc["Spec"]["Labels"] if svc else {}, filters["label"]):
                    continue
                if "name" in filters and not any(name.startswith(v) for v in filters["name"]):
                    continue
                if "node" in filters and not any(task["NodeID"].startswith(v) or v == e.hostname
                                                 for v in filters["node"]):
                    continue
                if "service" in filters and not any(svc and (v == svc["Spec"]["Name"] or svc["ID"].startswith(v))
                                                    for v in filters["service"]):
                    continue
                if "desired-state" in filters and task["DesiredState"] not in filters["desired-state"]:
                    continue
                out.append(e.task_view(task))
            self.send(200, out)

    def h_stub_state(self):
        with self.engine.lock:
            self.send(200, self.engine.state())


ROUTES = [
    ("GET", r"/_ping", "ping"),
    ("GET", r"/version", "version"),
    ("GET", r"/info", "info"),
    ("GET", r"/images/json", "images_list"),
    ("POST", r"/images/create", "images_create"),
    ("POST", r"/containers/create", "containers_create"),
    ("GET", r"/containers/json", "containers_list"),
    ("GET", r"/containers/([^/]+)/json", "container_inspect"),
    ("POST", r"/containers/([^/]+)/(start|stop|restart|kill|pause|unpause)", "container_action"),
    ("POST", r"/containers/([^/]+)/update", "container_update"),
    ("DELETE", r"/containers/([^/]+)", "container_delete"),
    ("GET", r"/containers/([^/]+)/stats", "container_stats"),
    ("GET", r"/containers/([^/]+)/logs", "container_logs"),
    ("GET", r"/containers/([^/]+)/archive", "archive_get"),
    ("HEAD", r"/containers/([^/]+)/archive", "archive_head"),
    ("PUT", r"/containers/([^/]+)/archive", "archive_put"),
    ("POST", r"/containers/([^/]+)/exec", "exec_create"),
    ("POST", r"/exec/([^/]+)/start", "exec_start"),
    ("GET", r"/exec/([^/]+)/json", "exec_inspect"),
    ("POST", r"/volumes/create", "volumes_create"),
    ("GET", r"/volumes", "volumes_list"),
    ("DELETE", r"/volumes/([^/]+)", "volume_delete"),
    ("GET", r"/networks", "networks_list"),
    ("POST", r"/networks/create", "networks_create"),
    ("POST", r"/networks/([^/]+)/connect", "network_connect"),
    ("GET", r"/nodes", "nodes_list"),
    ("POST", r"/nodes/([^/]+)/update", "node_update"),
    ("GET", r"/services", "services_list"),
    ("GET", r"/tasks", "tasks_list"),
    ("GET", r"/stub/state", "stub_state"),
    ("POST", r"/stub/containers/([^/]+)/load", "container_load"),
]


class ServedPortHandler(BaseHTTPRequestHandler):
    """What a GIS server in a running container answers: 200 and an empty JSON list (no services), and a token for
    its account (userName, password) at .../services/security/tokens.json."""
    protocol_version = "HTTP/1.1"
    account = ("admin", "iserver")

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, data):
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_GET(self):
        self.reply(200, b"[]")

    do_HEAD = do_GET

    def do_POST(self):
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            req = {}
        if not urlsplit(self.path).path.endswith("/services/security/tokens.json"):
            self.reply(404, b'{"succeed":false,"error":{"code":404,"errorMsg":"Resource not found."}}')
        elif isinstance(req, dict) and (req.get("userName"), req.get("password")) == self.account:
            self.reply(200, secrets.token_urlsafe(48).encode("ascii") + b"..")
        else:
            self.reply(401, b'{"succeed":false,"error":{"code":401,'
                            b'"errorMsg":"The user name or password is incorrect."}}')


class RegistryHandler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "registry/2.6"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s registry %s\n" % (time.strftime("%H:%M:%S"), fmt % args))

    def do_GET(self):
        if urlsplit(self.path).path in ("/v2", "/v2/"):
            status, data = 200, b"{}"
        else:
            status, data = 404, b'{"errors":[{"code":"NOT_FOUND","message":"not found"}]}'
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Docker-Distribution-Api-Version", "registry/2.0")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_HEAD = do_GET


def host_memory():
    try:
        with open("/proc/meminfo") as f:
            return int(f.readline().split()[1]) * 1024
    except (OSError, ValueError, IndexError):
        return 8 * 1024 ** 3


def main():
    parser = argparse.ArgumentParser(description="Docker Engine API stand-in for iManager (not Docker).")
    parser.add_argument("--port", type=int, default=2375)
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--registry-port", type=int, default=5001)
    parser.add_argument("--images", default=DEFAULT_IMAGES, help="comma-separated images present at start-up")
    parser.add_argument("--ncpu", type=int, default=os.cpu_count() or 4, help="CPUs reported (default: host's)")
    parser.add_argument("--memory", type=int, default=host_memory(), help="MemTotal bytes (default: host's)")
    parser.add_argument("--iserver-user", default="admin", help="the GIS servers' token user (default admin)")
    parser.add_argument("--iserver-password", default="iserver", help="their token password (default iserver)")
    args = parser.parse_args()
    ServedPortHandler.account = (args.iserver_user, args.iserver_password)
    Handler.engine = Engine(args)
    servers = [ThreadingHTTPServer((args.bind, args.port), Handler)]
    if args.registry_port:
        servers.append(ThreadingHTTPServer((args.bind, args.registry_port), RegistryHandler))
    for server in servers:
        server.daemon_threads = True
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    sys.stderr.write("docker engine stand-in on %s:%d, registry on port %d\n"
                     % (args.bind, args.port, args.registry_port))
    try:
        servers[0].serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
