#!/usr/bin/env python3
# A small docker-compose-ui stand-in for iManager's tests and local runs -- not docker-compose-ui: it runs no Docker.
# It answers the docker-compose-ui REST calls iManager makes (impl/compose/ui/ComposeUIImpl) from state kept in
# memory: projects (name, yml, env), their services read from the compose yml (a small YAML reader for block and flow
# style, no anchors), and containers "<project>_<service>_<n>" with ids, compose labels, running state, host port
# bindings (a host port is given to one running container at a time) and a log of what happened to them.
# Once POST /api/v1/host names a Docker engine (tcp:// or http://, as iManager's ComposeUIImpl.setDockerSocker does),
# the containers made after it are also made, started, stopped and removed on that engine through its API (images
# pulled first), keep the engine's container ids, and take their running state and host ports from it; the engine then
# allocates the host ports and refuses ports in use. GET /stub/state shows everything. Python 3.11 standard library.
import argparse
import json
import re
import secrets
import shlex
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

API = '/api/v1/'
NEVER = '0001-01-01T00:00:00Z'


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


# ---- a small YAML reader: block mappings and sequences, flow [..] {..}, quoted and block (| >) scalars ----

def strip_comment(text):
    quote = None
    for i, ch in enumerate(text):
        if quote:
            if ch == quote:
                quote = None
        elif ch in '"\'' and (i == 0 or text[i - 1] in ' \t[{,:'):
            quote = ch
        elif ch == '#' and (i == 0 or text[i - 1] in ' \t'):
            return text[:i].rstrip()
    return text.rstrip()


def split_key(text):
    if text[:1] in '"\'':
        end = text.find(text[0], 1)
        while text[0] == "'" and end != -1 and text[end + 1:end + 2] == "'":
            end = text.find("'", end + 2)
        if end != -1 and text[end + 1:].lstrip().startswith(':'):
            rest = text[end + 1:].lstrip()[1:]
            if not rest or rest[0] == ' ':
                return scalar(text[:end + 1]), rest.strip()
        return None
    match = re.match(r'^([^\[\]{},#&*!|>\'"%@`][^#]*?)\s*:(?:\s+(.*)|$)', text)
    if match is None:
        return None
    return scalar(match.group(1)), (match.group(2) or '').strip()


def scalar(text):
    text = text.strip()
    if len(text) >= 2 and text[0] == text[-1] == "'":
        return text[1:-1].replace("''", "'")
    if len(text) >= 2 and text[0] == text[-1] == '"':
        try:
            return json.loads(text)
        except ValueError:
            return text[1:-1]
    lower = text.lower()
    if lower in ('', '~', 'null'):
        return None
    if lower in ('true', 'yes', 'on'):
        return True
    if lower in ('false', 'no', 'off'):
        return False
    if re.fullmatch(r'[-+]?\d+', text):
        return int(text)
    if re.fullmatch(r'[-+]?(\d+\.\d*|\.\d+)([eE][-+]?\d+)?', text):
        return float(text)
    return text


class FlowReader:
    def __init__(self, text):
        self.text, self.pos = text, 0

    def skip(self):
        while self.pos < len(self.text) and self.text[self.pos] in ' \t\r\n':
            self.pos += 1

    def node(self):
        self.skip()
        ch = self.text[self.pos:self.pos + 1]
        if ch == '[':
            return self.collection(']', [])
        if ch == '{':
            return self.collection('}', {})
        start = self.pos
        if ch in ('"', "'"):
            self.pos += 1
            while self.pos < len(self.text):
                if self.text[self.pos] == '\\' and ch == '"':
                    self.pos += 2
                    continue
                if self.text[self.pos] == ch:
                    if ch == "'" and self.text[self.pos + 1:self.pos + 2] == "'":
                        self.pos += 2
                        continue
                    break
                self.pos += 1
            self.pos += 1
            return scalar(self.text[start:self.pos])
        while self.pos < len(self.text) and self.text[self.pos] not in ',]}' and \
                not (self.text[self.pos] == ':' and self.text[self.pos + 1:self.pos + 2] in (' ', ',', ']', '}', '')):
            self.pos += 1
        return scalar(self.text[start:self.pos])

    def collection(self, close, result):
        self.pos += 1
        while True:
            self.skip()
            if self.pos >= len(self.text):
                raise ValueError('unclosed flow collection: ' + self.text)
            if self.text[self.pos] == close:
                self.pos += 1
                return result
            item = self.node()
            self.skip()
            if self.text[self.pos:self.pos + 1] == ':':
                self.pos += 1
                value = self.node()
                if isinstance(result, dict):
                    result[item] = value
                else:
                    result.append({item: value})
            elif isinstance(result, dict):
                result[item] = None
            else:
                result.append(item)
            self.skip()
            if self.text[self.pos:self.pos + 1] == ',':
                self.pos += 1


class YamlReader:
    def __init__(self, text):
        self.lines = text.replace('\t', '  ').splitlines()
        self.i = 0

    def peek(self):
        while self.i < len(self.lines):
            line = self.lines[self.i]
            content = strip_comment(line.strip())
            if not content or content == '---' or content.startswith('%'):
                self.i += 1
                continue
            if content == '...':
                return None
            return len(line) - len(line.lstrip(' ')), content
        return None

    def document(self):
        head = self.peek()
        value = self.node(0) if head else None
        if self.peek() is not None:
            raise ValueError('cannot read line %d: %s' % (self.i + 1, self.lines[self.i].strip()))
        return value

    def node(self, indent):
        head = self.peek()
        if head is None or head[0] < indent:
            return None
        if is_item(head[1]):
            return self.sequence(head[0])
        if split_key(head[1]) is not None:
            return self.mapping(head[0])
        self.i += 1
        return self.value(head[1], head[0] - 1)

    def sequence(self, indent):
        result = []
        while True:
            head = self.peek()
            if head is None or head[0] != indent or not is_item(head[1]):
                return result
            rest = head[1][1:].lstrip()
            column = indent + len(head[1]) - len(rest)
            if not rest:
                self.i += 1
                result.append(self.node(indent + 1))
            elif is_item(rest) or split_key(rest) is not None:
                self.lines[self.i] = ' ' * column + rest
                result.append(self.node(column))
            else:
                self.i += 1
                result.append(self.value(rest, indent))

    def mapping(self, indent):
        result = {}
        while True:
            head = self.peek()
            if head is None or head[0] != indent:
                return result
            pair = split_key(head[1])
            if pair is None:
                raise ValueError('expected a key at line %d: %s' % (self.i + 1, head[1]))
            self.i += 1
            key, rest = pair
            if rest:
                result[key] = self.value(rest, indent)
            else:
                below = self.peek()
                if below is not None and below[0] == indent and is_item(below[1]):
                    result[key] = self.sequence(indent)
                else:
                    result[key] = self.node(indent + 1)

    def value(self, text, indent):
        if text[0] in '[{':
            while text.count(text[0]) > text.count(']' if text[0] == '[' else '}') and self.i < len(self.lines):
                text += ' ' + strip_comment(self.lines[self.i].strip())
                self.i += 1
            return FlowReader(text).node()
        if text[0] in '|>':
            return self.block_scalar(text, indent)
        return scalar(text)

    def block_scalar(self, header, indent):
        lines = []
        while self.i < len(self.lines):
            line = self.lines[self.i]
            if line.strip() and len(line) - len(line.lstrip(' ')) <= indent:
                break
            lines.append(line)
            self.i += 1
        filled = [line for line in lines if line.strip()]
        margin = min(len(line) - len(line.lstrip(' ')) for line in filled) if filled else 0
        lines = [line[margin:] for line in lines]
        if header[0] == '|':
            text = '\n'.join(lines)
        else:
            text = re.sub(r'(?<!\n)\n(?!\n)', ' ', '\n'.join(lines))
        body = text.rstrip('\n')
        if '-' in header:
            return body
        if '+' in header:
            return text + '\n'
        return body + '\n' if body else ''


def is_item(text):
    return text == '-' or text.startswith('- ')


# ---- compose projects ----

def read_env(env):
    values = {}
    for line in (env or '').splitlines():
        line = line.strip()
        if line and not line.startswith('#') and '=' in line:
            key, _, value = line.partition('=')
            values[key.strip()] = value.strip()
    return values


def interpolate(yml, env):
    values = read_env(env)

    def replace(match):
        if match.group(0) == '$$':
            return '$'
        name = match.group(1) or match.group(4)
        if match.group(2) == ':-':
            return values.get(name) or match.group(3)
        if match.group(2) == '-':
            return values.get(name, match.group(3))
        return values.get(name, '')
    return re.sub(r'\$\$|\$\{(\w+)(?:(:?-)([^}]*))?\}|\$(\w+)', replace, yml)


def as_map(value, separator='='):
    if isinstance(value, dict):
        return {str(k): '' if v is None else str(v) for k, v in value.items()}
    result = {}
    for item in value or []:
        key, _, val = str(item).partition(separator)
        result[key] = val
    return result


def services_of(project):
    try:
        doc = YamlReader(interpolate(project['yml'], project['env'])).document()
    except (ValueError, IndexError) as e:
        raise ApiError(500, 'error: cannot read the compose file of %s: %s' % (project['name'], e))
    if not isinstance(doc, dict):
        raise ApiError(500, 'error: the compose file of %s is not a mapping' % project['name'])
    services = doc.get('services') if 'services' in doc or 'version' in doc else doc
    if not isinstance(services, dict) or not services:
        raise ApiError(500, 'error: the compose file of %s has no services' % project['name'])
    result = {}
    for name, spec in services.items():
        if not isinstance(spec, dict):
            raise ApiError(500, 'error: service %s is not a mapping' % name)
        deploy = spec.get('deploy') if isinstance(spec.get('deploy'), dict) else {}
        replicas = spec.get('scale', deploy.get('replicas', 1))
        command = spec.get('command')
        result[str(name)] = {
            'image': str(spec.get('image') or '%s_%s' % (project['name'], name)),
            'replicas': int(replicas) if replicas is not None else 1,
            'ports': spec.get('ports') or [],
            'environment': as_map(spec.get('environment')),
            'labels': as_map(spec.get('labels')),
            'volumes': [str(v) for v in spec.get('volumes') or [] if not isinstance(v, dict)],
            'command': ' '.join(map(str, command)) if isinstance(command, list) else str(command or '')}
    return result


def port_bindings(specs):
    bindings = []
    for spec in specs:
        if isinstance(spec, dict):
            target, published = spec.get('target'), spec.get('published')
            bindings.append(('%s/%s' % (target, spec.get('protocol', 'tcp')), '0.0.0.0',
                             int(published) if published else None))
            continue
        text, _, protocol = str(spec).partition('/')
        parts = text.rsplit(':', 2)
        container = parts[-1]
        host = parts[-2] if len(parts) > 1 else ''
        host_ip = parts[0] if len(parts) > 2 else '0.0.0.0'
        first, _, last = container.partition('-')
        host_first = host.partition('-')[0]
        for offset in range(int(last or first) - int(first) + 1):
            bindings.append(('%d/%s' % (int(first) + offset, protocol or 'tcp'), host_ip or '0.0.0.0',
                             int(host_first) + offset if host_first else None))
    return bindings


def engine_url(host):
    parts = urllib.parse.urlsplit(host or '')
    if parts.scheme in ('tcp', 'http') and parts.hostname:
        return 'http://%s:%d' % (parts.hostname, parts.port or 2375)
    return None


def docker(engine, method, path, body=None):
    data = json.dumps(body).encode('utf-8') if body is not None else None
    request = urllib.request.Request(engine + path, data=data, method=method,
                                     headers={'Content-Type': 'application/json'})
    try:
        with urllib.request.urlopen(request, timeout=60) as response:
            text = response.read().decode('utf-8', 'replace')
    except urllib.error.HTTPError as e:
        if e.code == 304:
            return None
        text = e.read().decode('utf-8', 'replace')
        try:
            text = json.loads(text).get('message', text)
        except (ValueError, AttributeError):
            pass
        raise ApiError(404 if e.code == 404 else 500, 'docker exception: %s' % text.strip())
    except OSError as e:
        raise ApiError(500, 'docker exception: cannot reach the Docker engine at %s: %s' % (engine, e))
    try:
        return json.loads(text)
    except ValueError:
        return None


def now():
    return time.strftime('%Y-%m-%dT%H:%M:%S', time.gmtime()) + '.%09dZ' % (time.time_ns() % 1000000000)


class Compose:
    def __init__(self):
        self.lock = threading.RLock()
        self.projects = {}
        self.host = None
        self.engine = None

    def project(self, name):
        project = self.projects.get(name)
        if project is None:
            raise ApiError(404, 'error: no such project: %s' % name)
        return project

    def create(self, body):
        name, yml = body.get('name'), body.get('yml')
        if not name or not isinstance(yml, str) or '/' in name:
            raise ApiError(400, 'error: name and yml are needed')
        if name in self.projects:
            raise ApiError(409, 'error: project %s exists' % name)
        self.projects[name] = {'name': name, 'yml': yml, 'env': body.get('env') or None, 'containers': [],
                               'pulled': None, 'compose_name': re.sub(r'[^-_a-z0-9]', '', name.lower())}
        return {'path': '%s/docker-compose.yml' % name}

    def new_container(self, project, service, spec):
        number = max([c['number'] for c in project['containers'] if c['service'] == service], default=0) + 1
        short = '%s_%d' % (service, number)
        labels = dict(spec['labels'])
        labels.update({'com.docker.compose.project': project['compose_name'], 'com.docker.compose.service': service,
                       'com.docker.compose.container-number': str(number), 'com.docker.compose.oneoff': 'False'})
        container = {'id': secrets.token_hex(32), 'name': '%s_%s' % (project['compose_name'], short),
                     'name_without_project': short, 'service': service, 'number': number, 'image': spec['image'],
                     'command': spec['command'], 'environment': spec['environment'], 'labels': labels,
                     'volumes': [dict(zip(('source', 'destination'), v.split(':')[:2])) for v in spec['volumes']
                                 if ':' in v],
                     'port_specs': spec['ports'], 'ports': {}, 'running': False, 'exit_code': 0, 'started_at': NEVER,
                     'logs': []}
        if self.engine:
            self.create_on_engine(container)
        self.log(container, 'created from image %s' % spec['image'])
        project['containers'].append(container)
        return container

    def create_on_engine(self, container):
        engine = container['engine'] = self.engine
        docker(engine, 'POST', '/images/create?fromImage=' + urllib.parse.quote(container['image'], safe=''))
        bindings = {}
        for key, host_ip, host_port in port_bindings(container['port_specs']):
            bindings.setdefault(key, []).append({'HostIp': host_ip, 'HostPort': str(host_port or '')})
        created = docker(engine, 'POST', '/containers/create?name=' + urllib.parse.quote(container['name']), {
            'Image': container['image'], 'Labels': container['labels'],
            'Env': ['%s=%s' % item for item in container['environment'].items()],
            'Cmd': shlex.split(container['command']) if container['command'] else None,
            'ExposedPorts': {key: {} for key in bindings}, 'HostConfig': {'PortBindings': bindings}})
        container['id'] = created['Id']

    def sync(self, container):
        if not container.get('engine'):
            return
        try:
            info = docker(container['engine'], 'GET', '/containers/%s/json' % container['id'])
        except ApiError as e:
            if e.status != 404:
                raise
            container.update(running=False, ports={})
            return
        state = info.get('State') or {}
        ports = (info.get('NetworkSettings') or {}).get('Ports') or {}
        container.update(running=bool(state.get('Running')), exit_code=state.get('ExitCode') or 0,
                         ports={key: value for key, value in ports.items() if value})

    def log(self, container, text):
        container['logs'].append('%s [compose-ui stand-in] %s' % (now(), text))

    def used_host_ports(self):
        used = set()
        for project in self.projects.values():
            for container in project['containers']:
                for key, bindings in container['ports'].items():
                    used.update((int(b['HostPort']), key.split('/')[1]) for b in bindings)
        return used

    def start_container(self, container):
        self.sync(container)
        if container['running']:
            return
        if container.get('engine'):
            docker(container['engine'], 'POST', '/containers/%s/start' % container['id'])
            self.sync(container)
            container['started_at'] = now()
            self.log(container, 'started' + (': ' + container['command'] if container['command'] else ''))
            return
        used = self.used_host_ports()
        ports = {}
        for key, host_ip, host_port in port_bindings(container['port_specs']):
            protocol = key.split('/')[1]
            if host_port is None:
                host_port = next(p for p in range(32768, 61000) if (p, protocol) not in used)
            elif (host_port, protocol) in used:
                self.log(container, 'cannot start: port %d is already allocated' % host_port)
                raise ApiError(500, 'docker exception: driver failed programming external connectivity on endpoint '
                                    '%s: Bind for %s:%d failed: port is already allocated'
                                    % (container['name'], host_ip, host_port))
            used.add((host_port, protocol))
            ports.setdefault(key, []).append({'HostIp': host_ip, 'HostPort': str(host_port)})
        container.update(ports=ports, running=True, started_at=now())
        self.log(container, 'started' + (': ' + container['command'] if container['command'] else ''))

    def stop_container(self, container):
        if container.get('engine'):
            self.sync(container)
            if container['running']:
                docker(container['engine'], 'POST', '/containers/%s/stop' % container['id'])
                self.sync(container)
                self.log(container, 'stopped, exit code %d' % container['exit_code'])
            return
        if container['running']:
            container.update(ports={}, running=False, exit_code=0)
            self.log(container, 'stopped, exit code 0')

    def remove_container(self, project, container):
        self.stop_container(container)
        if container.get('engine'):
            try:
                docker(container['engine'], 'DELETE', '/containers/%s?force=1' % container['id'])
            except ApiError as e:
                if e.status != 404:
                    raise
        project['containers'].remove(container)

    def scale_service(self, project, service, spec, count):
        current = sorted((c for c in project['containers'] if c['service'] == service), key=lambda c: c['number'])
        for container in current[count:]:
            self.remove_container(project, container)
        kept = current[:count] + [self.new_container(project, service, spec) for _ in range(count - len(current))]
        for container in kept:
            self.start_container(container)
        return kept

    def up(self, name):
        project = self.project(name)
        started = []
        for service, spec in services_of(project).items():
            started += self.scale_service(project, service, spec, spec['replicas'])
        return {'command': 'up', 'containers': [c['name'] for c in started]}

    def lifecycle(self, command, name):
        project = self.project(name)
        if command in ('down', 'stop', 'restart'):
            for container in list(project['containers']):
                self.stop_container(container)
                if command == 'down':
                    self.remove_container(project, container)
        if command in ('start', 'restart'):
            for container in project['containers']:
                self.start_container(container)
        return {'command': command}

    def remove_stopped(self, name):
        project = self.project(name)
        for container in list(project['containers']):
            self.sync(container)
            if not container['running']:
                self.remove_container(project, container)
        return {'command': 'rm'}

    def pull(self, name):
        project = self.project(name)
        project['pulled'] = {service: spec['image'] for service, spec in services_of(project).items()}
        return {'command': 'pull'}

    def scale(self, body):
        project = self.project(body.get('project'))
        services = services_of(project)
        service = body.get('service')
        if service not in services:
            raise ApiError(404, 'error: no such service: %s' % service)
        try:
            count = int(body.get('num'))
        except (TypeError, ValueError):
            count = -1
        if count < 0:
            raise ApiError(400, 'error: num must be a whole number >= 0')
        self.scale_service(project, service, services[service], count)
        return {'command': 'scale'}

    def container(self, project, key):
        containers = self.project(project)['containers']
        for container in containers:
            if key in (container['name'], container['id']) or (len(key) >= 3 and container['id'].startswith(key)):
                return container
        for container in sorted(containers, key=lambda c: c['number']):
            if container['service'] == key:
                return container
        raise ApiError(404, 'error: no such container: %s' % key)

    def ps(self, name):
        for container in self.project(name)['containers']:
            self.sync(container)
        return {'containers': [{
            'name': c['name'], 'name_without_project': c['name_without_project'], 'command': c['command'],
            'state': 'Up' if c['running'] else 'Exit %d' % c['exit_code'], 'labels': c['labels'], 'ports': c['ports'],
            'volumes': c['volumes'], 'is_running': c['running']} for c in self.project(name)['containers']]}

    def detail(self, project, key):
        c = self.container(project, key)
        self.sync(c)
        return {'id': c['id'], 'short_id': c['id'][:12], 'human_readable_command': c['command'], 'name': c['name'],
                'name_without_project': c['name_without_project'], 'number': c['number'], 'ports': c['ports'],
                'labels': c['labels'], 'image': c['image'], 'environment': c['environment'],
                'started_at': c['started_at'], 'repo_tags': [c['image'] if ':' in c['image'] else c['image'] + ':latest']}

    def logs(self, project, key, limit):
        lines = self.container(project, key)['logs']
        return {'logs': lines[len(lines) - int(limit):] if limit is not None else list(lines)}

    def yml(self, name):
        project = self.project(name)
        return {'yml': project['yml'], 'env': project['env']}

    def list(self):
        active = [p['compose_name'] for p in self.projects.values() for c in p['containers'] if c['running']]
        return {'projects': {name: name for name in self.projects}, 'active': active}

    def set_host(self, body):
        self.host = body.get('id')
        self.engine = engine_url(self.host)
        return {'host': self.host} if self.host is not None else {}

    def state(self):
        return {'host': self.host, 'projects': self.projects}


ROUTES = [
    ('GET', r'/api/v1/projects', lambda c, m, b: c.list()),
    ('POST', r'/api/v1/projects', lambda c, m, b: c.up(b.get('id'))),
    ('PUT', r'/api/v1/projects', lambda c, m, b: c.pull(b.get('id'))),
    ('GET', r'/api/v1/projects/yml/([^/]+)', lambda c, m, b: c.yml(m[0])),
    ('GET', r'/api/v1/projects/([^/]+)', lambda c, m, b: c.ps(m[0])),
    ('GET', r'/api/v1/projects/([^/]+)/([^/]+)', lambda c, m, b: c.detail(m[0], m[1])),
    ('POST', r'/api/v1/create(?:-project)?', lambda c, m, b: c.create(b)),
    ('POST', r'/api/v1/(start|stop|down|restart)', lambda c, m, b: c.lifecycle(m[0], b.get('id'))),
    ('DELETE', r'/api/v1/remove/([^/]+)', lambda c, m, b: c.remove_stopped(m[0])),
    ('PUT', r'/api/v1/services', lambda c, m, b: c.scale(b)),
    ('GET', r'/api/v1/logs/([^/]+)/([^/]+)(?:/(\d+))?', lambda c, m, b: c.logs(m[0], m[1], m[2])),
    ('GET', r'/api/v1/host', lambda c, m, b: {'host': c.host, 'workdir': '.'}),
    ('POST', r'/api/v1/host', lambda c, m, b: c.set_host(b)),
    ('GET', r'/stub/state', lambda c, m, b: c.state()),
]


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def dispatch(self):
        path = urllib.parse.urlsplit(self.path).path.rstrip('/') or '/'
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length) if length else b''
        compose = self.server.compose
        if path == '/' and self.command in ('GET', 'HEAD'):
            with compose.lock:
                items = ''.join('<li>%s</li>' % n for n in compose.projects)
            return self.send(200, '<html><body><h1>docker-compose-ui stand-in</h1><ul>%s</ul></body></html>' % items,
                             'text/html')
        known = False
        for method, pattern, action in ROUTES:
            match = re.fullmatch(pattern, path)
            if match is None:
                continue
            known = True
            if method != self.command:
                continue
            try:
                body = json.loads(raw.decode('utf-8')) if raw.strip() else {}
                if not isinstance(body, dict):
                    raise ApiError(400, 'error: the body must be a JSON object')
                groups = [urllib.parse.unquote(g) if g is not None else None for g in match.groups()]
                with compose.lock:
                    result = json.dumps(action(compose, groups, body), ensure_ascii=False)
            except ApiError as e:
                return self.send(e.status, str(e), 'text/plain')
            except ValueError as e:
                return self.send(400, 'error: %s' % e, 'text/plain')
            return self.send(200, result, 'application/json')
        self.send(405 if known else 404, 'error: %s %s is not served' % (self.command, path), 'text/plain')

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = dispatch

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description='docker-compose-ui stand-in for iManager tests')
    parser.add_argument('--port', type=int, default=5000)
    parser.add_argument('--bind', default='127.0.0.1')
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    server.compose = Compose()
    print('compose-ui stand-in on http://%s:%d%s' % (args.bind, args.port, API), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
