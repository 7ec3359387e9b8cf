#!/usr/bin/env python3
# A small Elasticsearch stand-in for iManager's tests and local runs -- not Elasticsearch: one node, REST only
# (no transport port), everything in memory. It answers in the shape of Elasticsearch 7: cluster info (GET /),
# indices (HEAD/GET/PUT/DELETE /<index>, GET /_cat/indices) with their settings and mappings (dynamic mapping of
# new fields), documents (PUT/POST /<index>/_doc[/<id>], GET/DELETE /<index>/_doc/<id>) and /_search and /_count
# over one, several (a,b) or wildcard (a*) indices with a small part of the query DSL: match_all, term, match,
# size/from and sort on a field.
# Python 3.11 standard library only.
import argparse
import fnmatch
import json
import re
import secrets
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VERSION = '7.10.2'
NUMERIC = ('long', 'integer', 'short', 'byte', 'double', 'float', 'half_float', 'scaled_float')
SHARDS = {'total': 1, 'successful': 1, 'skipped': 0, 'failed': 0}
DATE = re.compile(r'^\d{4}-\d{2}-\d{2}([T ]\d{2}:\d{2}(:\d{2}(\.\d+)?)?(Z|[+-]\d{2}:?\d{2})?)?$')


class EsError(Exception):
    def __init__(self, status, kind, reason, **extra):
        super().__init__(reason)
        cause = dict({'type': kind, 'reason': reason}, **extra)
        self.status, self.body = status, {'error': dict(cause, root_cause=[cause]), 'status': status}


def missing_index(name):
    return EsError(404, 'index_not_found_exception', 'no such index [%s]' % name, **{
        'resource.type': 'index_or_alias', 'resource.id': name, 'index_uuid': '_na_', 'index': name})


def tokens(value):
    return re.findall(r'[\u3040-\u30ff\u3400-\u9fff]|[^\W\u3040-\u30ff\u3400-\u9fff]+', str(value).lower())


def dynamic_mapping(value):
    if isinstance(value, list):
        return next((dynamic_mapping(v) for v in value if v is not None), None)
    if isinstance(value, bool):
        return {'type': 'boolean'}
    if isinstance(value, int):
        return {'type': 'long'}
    if isinstance(value, float):
        return {'type': 'float'}
    if isinstance(value, dict):
        return {'properties': {}}
    if isinstance(value, str):
        if DATE.match(value):
            return {'type': 'date'}
        return {'type': 'text', 'fields': {'keyword': {'type': 'keyword', 'ignore_above': 256}}}
    return None


def add_mappings(properties, source):
    for key, value in source.items():
        if key not in properties:
            mapping = dynamic_mapping(value)
            if mapping is None:
                continue
            properties[key] = mapping
        if 'properties' in properties[key]:
            for item in value if isinstance(value, list) else [value]:
                if isinstance(item, dict):
                    add_mappings(properties[key]['properties'], item)


def field_type(index, path):
    properties, mapping = index['mappings'].setdefault('properties', {}), None
    parts = path.split('.')
    for i, part in enumerate(parts):
        if mapping is not None and part in mapping.get('fields', {}) and i == len(parts) - 1:
            return mapping['fields'][part].get('type'), parts[:i]
        if properties is None or part not in properties:
            return None, parts
        mapping = properties[part]
        properties = mapping.get('properties')
    return mapping.get('type', 'object'), parts


def values_at(source, parts):
    values = [source]
    for part in parts:
        found = []
        for value in values:
            for item in value if isinstance(value, list) else [value]:
                if isinstance(item, dict) and part in item:
                    found.append(item[part])
        values = found
    flat = []
    for value in values:
        flat.extend(v for v in (value if isinstance(value, list) else [value]) if v is not None)
    return flat


def same(ftype, a, b):
    if ftype in NUMERIC:
        try:
            return float(a) == float(b)
        except (TypeError, ValueError):
            return False
    if ftype == 'boolean':
        return str(a).lower() == str(b).lower()
    return str(a) == str(b)


def one_field(query, kind):
    if not isinstance(query, dict) or len(query) != 1:
        raise EsError(400, 'parsing_exception', '[%s] query malformed, must name exactly one field' % kind)
    field, spec = next(iter(query.items()))
    return field, spec if isinstance(spec, dict) else {('value' if kind == 'term' else 'query'): spec}


def matcher(index, query):
    if not isinstance(query, dict) or len(query) != 1:
        raise EsError(400, 'parsing_exception', 'query must be an object with one key')
    kind, body = next(iter(query.items()))
    if kind == 'match_all':
        return lambda source: True
    if kind not in ('term', 'match'):
        raise EsError(400, 'parsing_exception', 'unknown query [%s]' % kind)
    field, spec = one_field(body, kind)
    wanted = spec.get('value' if kind == 'term' else 'query')
    if wanted is None:
        raise EsError(400, 'parsing_exception', '[%s] query on [%s] has no value' % (kind, field))
    ftype, parts = field_type(index, field)
    if ftype is None:
        return lambda source: False
    if ftype != 'text':
        return lambda source: any(same(ftype, v, wanted) for v in values_at(source, parts))
    if kind == 'term':
        return lambda source: any(str(wanted) in tokens(v) for v in values_at(source, parts))
    words = set(tokens(wanted))
    test = all if str(spec.get('operator', 'or')).lower() == 'and' else any

    def match(source):
        present = set(t for v in values_at(source, parts) for t in tokens(v))
        return bool(words) and test(w in present for w in words)
    return match


def sort_keys(sort):
    keys = []
    for item in sort if isinstance(sort, list) else [sort]:
        if isinstance(item, str):
            field, _, order = item.partition(':')
            keys.append((field, order or ('desc' if field == '_score' else 'asc')))
        elif isinstance(item, dict) and len(item) == 1:
            field, spec = next(iter(item.items()))
            order = spec.get('order', 'asc') if isinstance(spec, dict) else spec
            keys.append((field, str(order).lower()))
        else:
            raise EsError(400, 'parsing_exception', 'malformed sort')
    return keys


class Node:
    def __init__(self, cluster_name):
        self.lock = threading.Lock()
        self.cluster_name = cluster_name
        self.cluster_uuid = secrets.token_urlsafe(16)[:22]
        self.node_name = 'stand-in-' + secrets.token_hex(3)
        self.indices = {}

    def info(self):
        return {'name': self.node_name, 'cluster_name': self.cluster_name, 'cluster_uuid': self.cluster_uuid,
                'version': {'number': VERSION, 'build_flavor': 'oss', 'build_type': 'stand-in',
                            'lucene_version': '8.7.0', 'minimum_wire_compatibility_version': '6.8.0',
                            'minimum_index_compatibility_version': '6.0.0-beta1'},
                'tagline': 'You Know, for Search'}

    def index(self, name):
        if name not in self.indices:
            raise missing_index(name)
        return self.indices[name]

    def resolve(self, expression):
        names = []
        for part in (expression or '_all').split(','):
            if part in ('_all', '*'):
                names += sorted(self.indices)
            elif '*' in part:
                names += sorted(n for n in self.indices if fnmatch.fnmatchcase(n, part))
            else:
                self.index(part)
                names.append(part)
        return list(dict.fromkeys(names))

    def create(self, name, body):
        if name in self.indices:
            raise EsError(400, 'resource_already_exists_exception', 'index [%s/%s] already exists'
                          % (name, self.indices[name]['uuid']), index_uuid=self.indices[name]['uuid'], index=name)
        if name != name.lower() or name[0] in '_-+' or name in ('.', '..') or re.search(r'[\\/*?"<>| ,#:]', name):
            raise EsError(400, 'invalid_index_name_exception', 'Invalid index name [%s]' % name, index=name,
                          index_uuid='_na_')
        settings, mappings = body.get('settings') or {}, body.get('mappings') or {}
        if len(mappings) == 1:
            mapping_type, inner = next(iter(mappings.items()))
            if isinstance(inner, dict) and (mapping_type == '_doc' or 'properties' in inner):
                mappings = inner
        flat = {}
        pairs = list(settings.items())
        if isinstance(settings.get('index'), dict):
            pairs = [p for p in pairs if p[0] != 'index'] + list(settings['index'].items())
        for key, value in pairs:
            if not isinstance(value, dict):
                value = str(value).lower() if isinstance(value, bool) else str(value)
            flat[key[6:] if key.startswith('index.') else key] = value
        uuid = secrets.token_urlsafe(16)[:22]
        self.indices[name] = {'name': name, 'uuid': uuid, 'aliases': body.get('aliases') or {}, 'mappings': mappings,
                              'settings': dict({'number_of_shards': '1', 'number_of_replicas': '1',
                                                'creation_date': str(int(time.time() * 1000))}, **flat,
                                               uuid=uuid, provided_name=name, version={'created': '7100299'}),
                              'docs': {}, 'seq_no': -1, 'deleted': 0}
        return {'acknowledged': True, 'shards_acknowledged': True, 'index': name}

    def describe(self, name):
        index = self.index(name)
        return {name: {'aliases': index['aliases'], 'mappings': index['mappings'],
                       'settings': {'index': index['settings']}}}

    def delete(self, name):
        self.index(name)
        del self.indices[name]
        return {'acknowledged': True}

    def put_doc(self, name, doc_id, source):
        if not isinstance(source, dict):
            raise EsError(400, 'mapper_parsing_exception', 'failed to parse, document is empty or not an object')
        if name not in self.indices:
            self.create(name, {})
        index = self.indices[name]
        add_mappings(index['mappings'].setdefault('properties', {}), source)
        doc_id = doc_id or secrets.token_urlsafe(15)[:20]
        old = index['docs'].get(doc_id)
        index['seq_no'] += 1
        version = old['version'] + 1 if old else 1
        index['docs'][doc_id] = {'source': source, 'version': version, 'seq_no': index['seq_no']}
        if old:
            index['deleted'] += 1
        return 200 if old else 201, self.doc_result(index, doc_id, 'updated' if old else 'created')

    def doc_result(self, index, doc_id, result):
        doc = index['docs'].get(doc_id) or {}
        return {'_index': index['name'], '_type': '_doc', '_id': doc_id, '_version': doc.get('version', 1),
                'result': result, '_shards': {'total': 2, 'successful': 1, 'failed': 0},
                '_seq_no': doc.get('seq_no', index['seq_no']), '_primary_term': 1}

    def get_doc(self, name, doc_id):
        index = self.index(name)
        doc = index['docs'].get(doc_id)
        if doc is None:
            return 404, {'_index': name, '_type': '_doc', '_id': doc_id, 'found': False}
        return 200, {'_index': name, '_type': '_doc', '_id': doc_id, '_version': doc['version'],
                     '_seq_no': doc['seq_no'], '_primary_term': 1, 'found': True, '_source': doc['source']}

    def delete_doc(self, name, doc_id):
        index = self.index(name)
        doc = index['docs'].pop(doc_id, None)
        index['seq_no'] += 1
        if doc is None:
            return 404, dict(self.doc_result(index, doc_id, 'not_found'), _seq_no=index['seq_no'])
        index['deleted'] += 1
        return 200, dict(self.doc_result(index, doc_id, 'deleted'), _version=doc['version'] + 1,
                         _seq_no=index['seq_no'])

    def matching(self, expression, body):
        query = body.get('query', {'match_all': {}})
        indices, found = [self.indices[name] for name in self.resolve(expression)], []
        for index in indices:
            test = matcher(index, query)
            found += [(index, doc_id, doc) for doc_id, doc in index['docs'].items() if test(doc['source'])]
        return indices, found

    def search(self, expression, body, params):
        started = time.time()
        indices, found = self.matching(expression, body)
        size = int(params.get('size', body.get('size', 10)))
        offset = int(params.get('from', body.get('from', 0)))
        sort = params.get('sort', body.get('sort'))
        keys = sort_keys(sort) if sort else []
        for field, order in reversed(keys):
            if field in ('_score', '_doc'):
                continue
            for index in indices:
                ftype, _ = field_type(index, field)
                if ftype is None:
                    raise EsError(400, 'query_shard_exception', 'No mapping found for [%s] in order to sort on' % field,
                                  index=index['name'])
                if ftype == 'text':
                    raise EsError(400, 'illegal_argument_exception',
                                  'Text fields are not optimised for operations that require per-document field data '
                                  'like aggregations and sorting, so these operations are disabled by default. '
                                  'Please use a keyword field instead. Alternatively, set fielddata=true on [%s] in '
                                  'order to load field data by uninverting the inverted index.' % field)
            keyed = []
            for entry in found:
                values = [sort_value(v) for v in values_at(entry[2]['source'], field_type(entry[0], field)[1])]
                keyed.append(((max if order == 'desc' else min)(values) if values else None, entry))
            found = [e for k, e in sorted((p for p in keyed if p[0] is not None), key=lambda p: p[0],
                                          reverse=order == 'desc')] + [e for k, e in keyed if k is None]
        hits = []
        for index, doc_id, doc in found[offset:offset + size]:
            hit = {'_index': index['name'], '_type': '_doc', '_id': doc_id, '_score': None if keys else 1.0,
                   '_source': doc['source']}
            if keys:
                hit['sort'] = [self.sort_field(index, doc, field) for field, _ in keys]
            hits.append(hit)
        return {'took': int((time.time() - started) * 1000), 'timed_out': False, '_shards': SHARDS,
                'hits': {'total': {'value': len(found), 'relation': 'eq'}, 'max_score': None if keys or not found
                         else 1.0, 'hits': hits}}

    def sort_field(self, index, doc, field):
        if field == '_score':
            return 1.0
        values = values_at(doc['source'], field_type(index, field)[1]) if field != '_doc' else [doc['seq_no']]
        return values[0] if values else None

    def count(self, expression, body):
        return {'count': len(self.matching(expression, body)[1]), '_shards': SHARDS}

    def cat_indices(self, pattern, params):
        rows = []
        for name in self.resolve(pattern) if pattern else sorted(self.indices):
            index = self.indices[name]
            size = sum(len(json.dumps(d['source'])) for d in index['docs'].values())
            size = '%db' % size if size < 1024 else '%.1fkb' % (size / 1024)
            rows.append({'health': 'yellow' if index['settings']['number_of_replicas'] != '0' else 'green',
                         'status': 'open', 'index': name, 'uuid': index['uuid'],
                         'pri': index['settings']['number_of_shards'], 'rep': index['settings']['number_of_replicas'],
                         'docs.count': str(len(index['docs'])), 'docs.deleted': str(index['deleted']),
                         'store.size': size, 'pri.store.size': size})
        if params.get('format') == 'json':
            return json.dumps(rows), 'application/json'
        columns = ['health', 'status', 'index', 'uuid', 'pri', 'rep', 'docs.count', 'docs.deleted', 'store.size',
                   'pri.store.size']
        table = ([columns] if 'v' in params else []) + [[row[c] for c in columns] for row in rows]
        widths = [max([len(r[i]) for r in table] or [0]) for i in range(len(columns))]
        text = ''.join(' '.join(cell.ljust(w) for cell, w in zip(r, widths)).rstrip() + '\n' for r in table)
        return text, 'text/plain'


def sort_value(value):
    if isinstance(value, bool):
        return (0, int(value), '')
    if isinstance(value, (int, float)):
        return (0, value, '')
    return (1, 0, str(value))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, status, body, content_type='application/json'):
        data = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type + '; charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def dispatch(self):
        url = urllib.parse.urlsplit(self.path)
        params = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        parts = [urllib.parse.unquote(p) for p in url.path.split('/') if p]
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length) if length else b''
        node, method = self.server.node, self.command
        try:
            body = json.loads(raw.decode('utf-8')) if raw.strip() else {}
        except ValueError as e:
            return self.send(400, EsError(400, 'x_content_parse_exception', 'cannot parse the body: %s' % e).body)
        try:
            with node.lock:
                result = self.route(node, method, parts, body, params)
        except EsError as e:
            return self.send(e.status, e.body)
        except (ValueError, TypeError, AttributeError) as e:
            return self.send(400, EsError(400, 'illegal_argument_exception', str(e)).body)
        if result is None:
            return self.send(400, {'error': 'no handler found for uri [%s] and method [%s]' % (self.path, method),
                                   'status': 400})
        status, payload = result if isinstance(result, tuple) and isinstance(result[0], int) else (200, result)
        if isinstance(payload, tuple):
            return self.send(status, *payload)
        self.send(status, payload)

    def route(self, node, method, parts, body, params):
        count = len(parts)
        if count == 0 and method in ('GET', 'HEAD'):
            return node.info()
        if count in (2, 3) and parts[:2] == ['_cat', 'indices'] and method == 'GET':
            return node.cat_indices(parts[2] if count == 3 else None, params)
        if count in (1, 2) and parts[-1] in ('_search', '_count') and method in ('GET', 'POST'):
            expression = parts[0] if count == 2 else None
            if parts[-1] == '_count':
                return node.count(expression, body)
            return node.search(expression, body, params)
        if count == 1 and not parts[0].startswith('_'):
            name = parts[0]
            if method == 'HEAD':
                return (200 if name in node.indices else 404), ''
            if method == 'GET':
                return node.describe(name)
            if method == 'PUT':
                return node.create(name, body)
            if method == 'DELETE':
                return node.delete(name)
        if count == 2 and parts[1] == '_doc' and method == 'POST':
            return node.put_doc(parts[0], None, body)
        if count == 3 and parts[1] == '_doc':
            if method in ('PUT', 'POST'):
                return node.put_doc(parts[0], parts[2], body)
            if method in ('GET', 'HEAD'):
                return node.get_doc(parts[0], parts[2])
            if method == 'DELETE':
                return node.delete_doc(parts[0], parts[2])
        return None

    do_GET = do_HEAD = do_PUT = do_POST = do_DELETE = dispatch

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description='Elasticsearch stand-in for iManager tests')
    parser.add_argument('--port', type=int, default=9200)
    parser.add_argument('--bind', default='127.0.0.1')
    parser.add_argument('--cluster-name', default='elasticsearch')
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    server.node = Node(args.cluster_name)
    print('elasticsearch stand-in on http://%s:%d (cluster %s)' % (args.bind, args.port, args.cluster_name), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
