#!/usr/bin/env python3
# A small Zabbix server stand-in for iManager's tests and local runs -- not Zabbix.
# It keeps host groups, hosts, templates, items, history, triggers, macros, web scenarios and proxies in memory and
# answers the Zabbix 3.0 JSON-RPC methods iManager calls (POST /api_jsonrpc.php); takes "sender data" on the trapper
# port (ZBXD\x01 framing) into trapper items; runs the HTTP checks of web scenarios (loopback addresses only); and
# stands in for the SuperMap iServer an app points at (<prefix>/services/security/tokens.json, <prefix>/services.json,
# and the home page <prefix> when it ends in /iserver or /iportal, which iManager's availability check requests).
# Test hooks on the API port: GET /stub/state (everything), POST /stub/values [{host, key, value[, clock]}] (values for
# any item, as if collected; an agent/JMX item's value also marks the host's agent/JMX available), POST /stub/reset.
# Python 3.11 standard library only.
import argparse
import bisect
import copy
import http.client
import ipaddress
import json
import math
import re
import secrets
import socket
import socketserver
import ssl
import struct
import sys
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

API_VERSION = '3.0.32'
NO_OBJECT = 'No permissions to referred object or it does not exist!'
HISTORY_CAP = 20000

ITEM_DEFAULTS = dict(type='0', name='', key_='', delay='0', history='90', trends='365', status='0', value_type='3',
                     units='', data_type='0', delay_flex='', interfaceid='0', description='', templateid='0', flags='0',
                     state='0', error='', trapper_hosts='', params='', formula='1', multiplier='0', delta='0')
ITEM_FIELDS = ('type', 'name', 'key_', 'delay', 'history', 'trends', 'status', 'value_type', 'units', 'data_type',
               'delay_flex', 'interfaceid', 'description', 'trapper_hosts', 'params', 'formula', 'multiplier', 'delta')
INHERITED_FIELDS = tuple(f for f in ITEM_FIELDS if f != 'interfaceid')
# item type -> interface type it polls through ('*' = any)
INTERFACE_FOR_TYPE = {'0': '1', '1': '2', '4': '2', '6': '2', '12': '3', '16': '4',
                      '3': '*', '10': '*', '13': '*', '14': '*'}
AVAILABILITY_FIELD = {'1': 'available', '2': 'snmp_available', '3': 'ipmi_available', '4': 'jmx_available'}
VALUE_TYPE_NAMES = {'0': 'Numeric (float)', '1': 'Character', '2': 'Log', '3': 'Numeric (unsigned)', '4': 'Text'}
XML_NAMES = {  # constants of newer export formats
    'type': {'ZABBIX_PASSIVE': '0', 'SNMPV1': '1', 'TRAP': '2', 'SIMPLE': '3', 'SNMPV2': '4', 'INTERNAL': '5',
             'SNMPV3': '6', 'ZABBIX_ACTIVE': '7', 'AGGREGATE': '8', 'HTTP_TEST': '9', 'EXTERNAL': '10', 'ODBC': '11',
             'IPMI': '12', 'SSH': '13', 'TELNET': '14', 'CALCULATED': '15', 'JMX': '16', 'SNMP_TRAP': '17'},
    'value_type': {'FLOAT': '0', 'CHAR': '1', 'LOG': '2', 'UNSIGNED': '3', 'TEXT': '4'},
    'status': {'ENABLED': '0', 'DISABLED': '1'},
}
SUFFIXES = {'K': 1024, 'M': 1024 ** 2, 'G': 1024 ** 3, 'T': 1024 ** 4,
            's': 1, 'm': 60, 'h': 3600, 'd': 86400, 'w': 604800}
TRIGGER_FUNCTIONS = {'last', 'prev', 'avg', 'min', 'max', 'sum', 'count', 'nodata', 'diff', 'change', 'abschange',
                     'str', 'regexp', 'iregexp', 'strlen'}
DEFAULT_SERVICES = ['map-world/rest', 'data-world/rest', 'map-china400/rest']


class ApiError(Exception):
    def __init__(self, data, code=-32602, message='Invalid params.'):
        super().__init__(data)
        self.code, self.message, self.data = code, message, data


class EvalError(Exception):
    pass


def as_list(v):
    return [] if v is None else v if isinstance(v, list) else [v]


def public(row):
    return {k: v for k, v in row.items() if not k.startswith('_')}


def pick(row, output):
    row = public(row)
    if isinstance(output, list):
        return {k: row[k] for k in output if k in row}
    return row


def number(text):
    m = re.fullmatch(r'\s*(-?\d+(?:\.\d+)?(?:[eE][-+]?\d+)?)([KMGTsmhdw]?)\s*', str(text))
    if not m:
        raise ValueError(text)
    return float(m.group(1)) * SUFFIXES.get(m.group(2), 1)


def quote_key_param(p):
    if p and p[0] not in '" ' and ',' not in p and ']' not in p:
        return p
    return '"' + p.replace('"', '\\"') + '"'


def like(value, pattern, wildcards, start):
    value, pattern = str(value).upper(), str(pattern).upper()
    if wildcards:
        rx = '.*'.join(re.escape(part) for part in pattern.split('*'))
        return re.fullmatch(rx + ('.*' if start else ''), value, re.S) is not None
    return value.startswith(pattern) if start else pattern in value


def query(rows, p, ids=()):
    """Applies the common get parameters (id lists, filter, search, sort, limit) of the Zabbix API."""
    for pname, field in ids:
        if p.get(pname) is not None:
            wanted = {str(v) for v in as_list(p[pname])}
            rows = [r for r in rows if str(r.get(field)) in wanted]
    for field, value in (p.get('filter') or {}).items():
        if value is not None:
            wanted = {str(v) for v in as_list(value)}
            rows = [r for r in rows if str(r.get(field)) in wanted]
    search = {k: as_list(v) for k, v in (p.get('search') or {}).items() if v is not None}
    if search:
        wild, start, anyof = (bool(p.get(k)) for k in ('searchWildcardsEnabled', 'startSearch', 'searchByAny'))

        def hit(r):
            found = [any(like(r.get(f, ''), pat, wild, start) for pat in pats) for f, pats in search.items()]
            return any(found) if anyof else all(found)
        rows = [r for r in rows if hit(r)]
    for field in reversed(as_list(p.get('sortfield'))):
        desc = 'DESC' in str(p.get('sortorder', '')).upper()
        rows = sorted(rows, key=lambda r: (0, int(r[field]), '') if str(r.get(field, '')).isdigit()
                      else (1, 0, str(r.get(field, ''))), reverse=desc)
    if p.get('limit') is not None:
        rows = rows[:int(p['limit'])]
    return rows


# ---- trigger expressions ------------------------------------------------------------------------------------------

def skip_quoted(s, i):
    i += 1
    while i < len(s) and s[i] != '"':
        i += 2 if s[i] == '\\' else 1
    if i >= len(s):
        raise ValueError('unterminated quoted string')
    return i + 1


def split_params(text):
    params, i, cur = [], 0, ''
    while i <= len(text):
        c = text[i] if i < len(text) else ','
        if c == '"' and not cur.strip():
            j = skip_quoted(text, i)
            cur = text[i + 1:j - 1].replace('\\"', '"')
            i = j
            while i < len(text) and text[i] != ',':
                i += 1
            params.append(cur)
            cur = ''
            i += 1
            continue
        if c == ',':
            params.append(cur.strip())
            cur = ''
        else:
            cur += c
        i += 1
    return [] if params == [''] else params


def parse_funcref(s, i):
    """Parses {host:key.function(params)} starting at s[i] == '{'; returns (host, key, function, params, end)."""
    m = re.compile(r'\{([0-9A-Za-z _.\-]+):([0-9A-Za-z_.\-]+)').match(s, i)
    if not m:
        raise ValueError(s[i:])
    host, k = m.group(1), m.end()
    if k < len(s) and s[k] == '[':
        depth = 0
        while k < len(s):
            if s[k] == '"':
                k = skip_quoted(s, k)
                continue
            depth += {'[': 1, ']': -1}.get(s[k], 0)
            k += 1
            if depth == 0:
                break
        key = s[m.start(2):k]
        f = re.compile(r'\.([a-z]+)\(').match(s, k)
        if depth or not f:
            raise ValueError(s[i:])
        func, k = f.group(1), f.end()
    else:
        name = m.group(2)
        if k >= len(s) or s[k] != '(' or '.' not in name:
            raise ValueError(s[i:])
        key, func = name.rsplit('.', 1)
        k += 1
    start = k
    while k < len(s) and s[k] != ')':
        k = skip_quoted(s, k) if s[k] == '"' else k + 1
    if k + 1 >= len(s) or s[k + 1] != '}':
        raise ValueError(s[i:])
    return host, key, func, s[start:k], k + 2


TOKEN_RX = re.compile(r'\s*(?:(<=|>=|<>|[-+*/()<>=#&|])|(\d+(?:\.\d+)?[KMGTsmhdw]?)|(and|or|not)\b|(\{\$[A-Z0-9_.]+\})'
                      r'|(\{\d+\})|("(?:[^"\\]|\\.)*"))')


def tokenize(expr):
    tokens, i = [], 0
    while i < len(expr):
        if expr[i].isspace():
            i += 1
            continue
        if expr[i] == '{' and not re.match(r'\{(\$|\d+\})', expr[i:]):
            host, key, func, params, end = parse_funcref(expr, i)
            tokens.append(('func', (host, key, func, params), i, end))
            i = end
            continue
        m = TOKEN_RX.match(expr, i)
        if not m or m.end() == i:
            raise ValueError(expr[i:])
        op, num, word, macro, fid, string = m.groups()
        kind, value = (('op', {'#': '<>', '&': 'and', '|': 'or'}.get(op, op)) if op else ('num', num) if num else
                       ('op', word) if word else ('macro', macro) if macro else ('fid', fid) if fid else
                       ('str', string[1:-1].replace('\\"', '"')))
        tokens.append((kind, value, m.start(m.lastindex), m.end()))
        i = m.end()
    return tokens


def evaluate(tokens, value_of):
    """Evaluates Zabbix 3.0 expression tokens; value_of(token) gives the value of a 'func' or 'macro' token."""
    pos = [0]
    levels = [('or',), ('and',), ('=', '<>'), ('<', '<=', '>', '>='), ('+', '-'), ('*', '/')]

    def peek():
        return tokens[pos[0]] if pos[0] < len(tokens) else (None, None, 0, 0)

    def as_num(v):
        if isinstance(v, float):
            return v
        try:
            return number(v)
        except ValueError:
            raise EvalError('Cannot evaluate expression: "%s" is not a number.' % v)

    def apply(op, a, b):
        if op in ('=', '<>'):
            try:
                eq = abs(as_num(a) - as_num(b)) <= 0.000001
            except EvalError:
                eq = str(a) == str(b)
            return float(eq == (op == '='))
        a, b = as_num(a), as_num(b)
        if op == 'or':
            return float(a != 0 or b != 0)
        if op == 'and':
            return float(a != 0 and b != 0)
        if op == '/' and b == 0:
            raise EvalError('Cannot evaluate expression: division by zero.')
        return float({'<': a < b, '<=': a <= b, '>': a > b, '>=': a >= b}[op]) if op in ('<', '<=', '>', '>=') \
            else {'+': a + b, '-': a - b, '*': a * b, '/': a / b}[op]

    def level(n):
        if n == len(levels):
            return unary()
        left = level(n + 1)
        while peek()[0] == 'op' and peek()[1] in levels[n]:
            op = peek()[1]
            pos[0] += 1
            left = apply(op, left, level(n + 1))
        return left

    def unary():
        kind, value = peek()[:2]
        if kind == 'op' and value in ('-', 'not'):
            pos[0] += 1
            v = as_num(unary())
            return -v if value == '-' else float(v == 0)
        if kind == 'op' and value == '(':
            pos[0] += 1
            v = level(0)
            if peek()[:2] != ('op', ')'):
                raise ValueError('")" expected')
            pos[0] += 1
            return v
        if kind in ('num', 'str', 'func', 'macro'):
            pos[0] += 1
            v = value if kind == 'str' else number(value) if kind == 'num' else value_of(tokens[pos[0] - 1])
            return v
        raise ValueError('unexpected token')

    result = level(0)
    if pos[0] != len(tokens):
        raise ValueError('unexpected token')
    return as_num(result)


class State:
    def __init__(self, args):
        self.args = args
        self.lock = threading.RLock()
        self.reset()

    def reset(self):
        # ids keep counting and logins stay valid across resets: the program keeps both
        with self.lock:
            self.seq = getattr(self, 'seq', None) or {'hosts': 10105, 'groups': 8, 'items': 28000, 'triggers': 13500,
                                                      'functions': 12900, 'interfaces': 1, 'hostmacro': 1,
                                                      'httptest': 1, 'httpstep': 1}
            self.sessions = getattr(self, 'sessions', set())
            groups = {gid: {'groupid': gid, 'name': n, 'internal': '0', 'flags': '0'} for gid, n in
                      (('1', 'Templates'), ('2', 'Linux servers'), ('4', 'Zabbix servers'), ('5', 'Discovered hosts'),
                       ('6', 'Virtual machines'), ('7', 'Hypervisors'))}
            groups['5']['internal'] = '1'
            self.db = {'groups': groups, 'hosts': {}, 'templates': {}, 'interfaces': {}, 'macros': {}, 'items': {},
                       'triggers': {}, 'functions': {}, 'httptests': {}, 'proxies': {}}
            self.history = {}
            self.iserver_tokens = []

    def next_id(self, kind):
        self.seq[kind] += 1
        return str(self.seq[kind] - 1)

    # ---- lookups ----
    def host_by_name(self, name, templates=False):
        for h in list(self.db['hosts'].values()) + (list(self.db['templates'].values()) if templates else []):
            if h['host'] == name:
                return h
        return None

    def owner(self, hostid):
        return self.db['hosts'].get(hostid) or self.db['templates'].get(hostid)

    def item_by_key(self, hostid, key):
        for it in self.db['items'].values():
            if it['hostid'] == hostid and it['key_'] == key:
                return it
        return None

    def require(self, table, oid):
        row = self.db[table].get(str(oid))
        if row is None:
            raise ApiError(NO_OBJECT)
        return row

    def interfaces_of(self, hostid):
        return [i for i in self.db['interfaces'].values() if i['hostid'] == hostid]

    # ---- history ----
    def store(self, item, value, clock=None, ns=None):
        now = time.time()
        clock = int(clock) if clock not in (None, '', 0, '0') else int(now)
        ns = int(ns) if ns not in (None, '') else int((now % 1) * 1e9)
        vt, text = item['value_type'], str(value)
        try:
            if vt == '0':
                f = float(text.strip())
                if not math.isfinite(f):
                    raise ValueError
                text = '%.4f' % f
            elif vt == '3':
                if not re.fullmatch(r'\s*\+?\d+\s*', text) or int(text) >= 2 ** 64:
                    raise ValueError
                text = str(int(text))
        except ValueError:
            item['state'], item['error'] = '1', 'Value "%s" of type "string" is not suitable for value type "%s"' % (
                text, VALUE_TYPE_NAMES[vt])
            return False
        item['state'], item['error'] = '0', ''
        hist = self.history.setdefault(item['itemid'], [])
        bisect.insort(hist, (clock, ns, text, vt))
        del hist[:-HISTORY_CAP]
        return True

    def values(self, itemid, value_type=None):
        return [h for h in self.history.get(itemid, []) if value_type is None or h[3] == value_type]

    def item_row(self, it):
        row = public(it)
        hist = self.history.get(it['itemid'], [])
        row['lastclock'], row['lastns'] = (str(hist[-1][0]), str(hist[-1][1])) if hist else ('0', '0')
        row['lastvalue'] = hist[-1][2] if hist else '0'
        row['prevvalue'] = hist[-2][2] if len(hist) > 1 else '0'
        return row

    # ---- triggers ----
    def compile_expression(self, expr, triggerid=None):
        """Checks an expression; returns (expression with {functionid}, [function rows])."""
        try:
            tokens = tokenize(expr)
            try:
                evaluate(tokens, lambda t: 0.0)
            except EvalError:
                pass
        except ValueError:
            raise ApiError('Incorrect trigger expression. Check expression part starting from "%s".' % expr)
        funcs, out, last, owners = [], '', 0, set()
        for kind, value, start, end in tokens:
            if kind == 'fid':
                raise ApiError('Incorrect trigger expression. Check expression part starting from "%s".' % value)
            if kind != 'func':
                continue
            host, key, func, params = value
            owner = self.host_by_name(host, templates=True)
            if owner is None:
                raise ApiError('Incorrect trigger expression. Host "%s" does not exist or you have no access to this'
                               ' host.' % host)
            item = self.item_by_key(owner.get('hostid') or owner.get('templateid'), key)
            if item is None:
                raise ApiError('Incorrect item key "%s" provided for trigger expression on "%s".' % (key, host))
            if func not in TRIGGER_FUNCTIONS:
                raise ApiError('Incorrect trigger function "%s(%s)" provided in expression. Unknown function.' % (
                    func, params))
            owners.add('templateid' in owner)
            fid = self.next_id('functions')
            funcs.append({'functionid': fid, 'itemid': item['itemid'], 'triggerid': triggerid, 'function': func,
                          'parameter': params})
            out += expr[last:start] + '{%s}' % fid
            last = end
        if not funcs:
            raise ApiError('Trigger expression must contain at least one host:key reference.')
        if len(owners) > 1:
            raise ApiError('Incorrect trigger expression. Trigger expression elements should not belong to a template'
                           ' and a host simultaneously.')
        return out + expr[last:], funcs

    def expand(self, trigger):
        def one(m):
            f = self.db['functions'][m.group(1)]
            it = self.db['items'][f['itemid']]
            return '{%s:%s.%s(%s)}' % (self.owner(it['hostid'])['host'], it['key_'], f['function'], f['parameter'])
        return re.sub(r'\{(\d+)\}', one, trigger['expression'])

    def trigger_items(self, trigger):
        return [self.db['items'][f['itemid']] for f in self.db['functions'].values()
                if f['triggerid'] == trigger['triggerid']]

    def macro_value(self, hostids, name):
        seen = list(hostids)
        while seen:
            hid = seen.pop(0)
            for m in self.db['macros'].values():
                if m['hostid'] == hid and m['macro'] == name:
                    return m['value']
            owner = self.owner(hid)
            seen += owner.get('_templates', []) if owner else []
        raise EvalError('Cannot evaluate expression: macro "%s" is not defined.' % name)

    def function_value(self, item, func, params, now):
        p = split_params(params)

        def arg(n, default=''):
            return p[n] if len(p) > n and p[n] != '' else default
        if func == 'nodata':
            sec = number(arg(0, '0'))
            recent = any(h[0] > now - sec for h in self.values(item['itemid']))
            return float(not recent and now - item['_created'] >= sec)
        numeric = item['value_type'] in ('0', '3')
        pattern_first = func in ('str', 'regexp', 'iregexp')
        shift = 0 if pattern_first or func in ('prev', 'diff', 'change', 'abschange') else \
            number(arg(3 if func == 'count' else 1, '0'))
        hist = [(h[0], float(h[2]) if numeric else h[2]) for h in self.values(item['itemid']) if h[0] <= now - shift]
        period = arg(1 if pattern_first else 0)
        if func in ('last', 'strlen', 'prev', 'diff', 'change', 'abschange'):
            n = 2 if func != 'last' and func != 'strlen' else int(period[1:]) if period.startswith('#') else 1
            if len(hist) < n:
                raise EvalError('not enough data')
            last, other = hist[-1][1], hist[-n][1]
            if func in ('last', 'prev'):
                return other
            if func == 'strlen':
                return float(len(str(last)))
            if func == 'diff' or not numeric:
                return float(last != other)
            return last - other if func == 'change' else abs(last - other)
        if period.startswith('#'):
            vals = [v for _, v in hist[-int(period[1:]):]]
        elif period:
            vals = [v for c, v in hist if c > now - shift - number(period)]
        else:
            vals = [v for _, v in hist[-1:]]
        if func == 'count':
            pattern, op = arg(1, None), arg(2, 'eq' if numeric else 'like')
            tests = {'eq': lambda v: abs(v - number(pattern)) <= 0.000001 if numeric else v == pattern,
                     'ne': lambda v: abs(v - number(pattern)) > 0.000001 if numeric else v != pattern,
                     'gt': lambda v: v > number(pattern), 'ge': lambda v: v >= number(pattern),
                     'lt': lambda v: v < number(pattern), 'le': lambda v: v <= number(pattern),
                     'like': lambda v: pattern in str(v), 'regexp': lambda v: re.search(pattern, str(v)) is not None,
                     'iregexp': lambda v: re.search(pattern, str(v), re.I) is not None}
            return float(len(vals) if pattern is None else sum(1 for v in vals if tests[op](v)))
        if not vals:
            raise EvalError('not enough data')
        if pattern_first:
            pattern = arg(0)
            return float(any(pattern in str(v) if func == 'str' else
                             re.search(pattern, str(v), re.I if func == 'iregexp' else 0) for v in vals))
        if not numeric:
            raise EvalError('function "%s" needs a numeric item' % func)
        return {'avg': sum(vals) / len(vals), 'min': min(vals), 'max': max(vals), 'sum': sum(vals)}[func]

    def eval_trigger(self, t, now):
        items = self.trigger_items(t)
        hosts = {it['hostid'] for it in items}
        if t['status'] != '0' or any(self.owner(h).get('status') != '0' for h in hosts) \
                or any(it['status'] != '0' for it in items):
            return
        funcs = [f['function'] for f in self.db['functions'].values() if f['triggerid'] == t['triggerid']]
        if not any(self.history.get(it['itemid']) or it['state'] == '1' for it in items) and 'nodata' not in funcs:
            return
        expr = self.expand(t)

        def value_of(token):
            if token[0] == 'macro':
                return self.macro_value(sorted(hosts), token[1])
            host, key, func, params = token[1]
            it = self.item_by_key(self.host_by_name(host)['hostid'], key)
            if it['state'] == '1':
                raise EvalError('Item "%s:%s" is not supported.' % (host, key))
            try:
                return self.function_value(it, func, params, now)
            except (EvalError, ValueError, re.error, IndexError) as e:
                raise EvalError('Cannot evaluate function "%s:%s.%s(%s)": %s.' % (host, key, func, params, e))
        try:
            value = '1' if evaluate(tokenize(expr), value_of) != 0 else '0'
        except (EvalError, ValueError) as e:
            t['state'], t['error'] = '1', str(e)
            return
        t['state'], t['error'] = '0', ''
        if value != t['value']:
            t['value'], t['lastchange'] = value, str(int(now))

    def eval_triggers(self, itemids=None):
        now = time.time()
        for t in self.db['triggers'].values():
            if itemids is None or any(it['itemid'] in itemids for it in self.trigger_items(t)):
                self.eval_trigger(t, now)

    def delete_triggers(self, ids):
        for tid in ids:
            self.db['triggers'].pop(tid, None)
            for fid in [f for f, row in self.db['functions'].items() if row['triggerid'] == tid]:
                del self.db['functions'][fid]

    def delete_items(self, ids):
        ids = set(ids)
        while True:
            more = {i for i, it in self.db['items'].items() if it['templateid'] in ids} - ids
            if not more:
                break
            ids |= more
        self.delete_triggers({f['triggerid'] for f in self.db['functions'].values() if f['itemid'] in ids})
        for iid in ids:
            self.db['items'].pop(iid, None)

    # ---- items, templates ----
    def pick_interface(self, host, item):
        want = INTERFACE_FOR_TYPE.get(item['type'])
        if want is None:
            return '0'
        candidates = sorted((i for i in self.interfaces_of(host['hostid']) if i['main'] == '1'
                             and (want == '*' or i['type'] == want)), key=lambda i: i['type'])
        if not candidates:
            raise ApiError('Cannot find host interface on "%s" for item key "%s".' % (host['host'], item['key_']))
        return candidates[0]['interfaceid']

    def new_item(self, fields, hostid):
        it = dict(ITEM_DEFAULTS)
        it.update({k: str(v) for k, v in fields.items() if k in ITEM_FIELDS and v is not None})
        it.update(itemid=self.next_id('items'), hostid=hostid, _created=time.time())
        self.db['items'][it['itemid']] = it
        return it

    def inherit(self, host, tpl):
        for ti in [i for i in self.db['items'].values() if i['hostid'] == tpl['templateid']]:
            hi = self.item_by_key(host['hostid'], ti['key_'])
            fields = {k: ti[k] for k in INHERITED_FIELDS}
            if hi is None:
                hi = self.new_item(fields, host['hostid'])
            else:
                hi.update(fields)
            hi['templateid'] = ti['itemid']
            if hi['interfaceid'] == '0':
                hi['interfaceid'] = self.pick_interface(host, hi)

    def link_templates(self, host, templates):
        ids = [str(self.require('templates', t.get('templateid'))['templateid']) for t in as_list(templates)]
        for gone in set(host['_templates']) - set(ids):
            for it in self.db['items'].values():
                if it['hostid'] == host['hostid'] and self.db['items'].get(it['templateid'], {}).get('hostid') == gone:
                    it['templateid'] = '0'
        host['_templates'] = ids
        for tid in ids:
            self.inherit(host, self.db['templates'][tid])

    def set_macros(self, hostid, macros, replace):
        if replace:
            for mid in [m for m, row in self.db['macros'].items() if row['hostid'] == hostid]:
                del self.db['macros'][mid]
        for m in as_list(macros):
            self.create_macro(hostid, m.get('macro'), m.get('value', ''))

    def create_macro(self, hostid, macro, value):
        if not re.fullmatch(r'\{\$[A-Z0-9_.]+\}', str(macro)):
            raise ApiError('Invalid macro "%s": incorrect syntax near "%s".' % (macro, macro))
        if any(m['hostid'] == hostid and m['macro'] == macro for m in self.db['macros'].values()):
            raise ApiError('Macro "%s" already exists on "%s".' % (macro, self.owner(hostid)['host']))
        mid = self.next_id('hostmacro')
        self.db['macros'][mid] = {'hostmacroid': mid, 'hostid': hostid, 'macro': macro, 'value': str(value)}
        return mid

    # ---- JSON-RPC methods ----
    def m_apiinfo_version(self, p):
        return API_VERSION

    def m_user_login(self, p):
        if p.get('user') != self.args.user or p.get('password') != self.args.password:
            raise ApiError('Login name or password is incorrect.')
        token = secrets.token_hex(16)
        self.sessions.add(token)
        return token

    def m_hostgroup_get(self, p):
        rows = query(list(self.db['groups'].values()), p, [('groupids', 'groupid')])
        return [pick(g, p.get('output')) for g in rows]

    def m_hostgroup_create(self, p):
        ids = []
        for g in as_list(p):
            name = g.get('name')
            if not name:
                raise ApiError('Empty host group name.')
            if any(x['name'] == name for x in self.db['groups'].values()):
                raise ApiError('Host group "%s" already exists.' % name)
            gid = self.next_id('groups')
            self.db['groups'][gid] = {'groupid': gid, 'name': name, 'internal': '0', 'flags': '0'}
            ids.append(gid)
        return {'groupids': ids}

    def m_host_create(self, p):
        ids = []
        for h in as_list(p):
            name = h.get('host')
            if not name or not re.fullmatch(r'[0-9A-Za-z _.\-]+', name):
                raise ApiError('Incorrect characters used for host name "%s".' % name)
            if self.host_by_name(name, templates=True):
                raise ApiError('Host with the same name "%s" already exists.' % name)
            groups = [self.require('groups', g.get('groupid'))['groupid'] for g in as_list(h.get('groups'))]
            if not groups:
                raise ApiError('No groups for host "%s".' % name)
            proxy = str(h.get('proxy_hostid') or '0')
            if proxy != '0':
                self.require('proxies', proxy)
            hid = self.next_id('hosts')
            host = {'hostid': hid, 'host': name, 'name': h.get('name') or name, 'status': str(h.get('status', 0)),
                    'available': '0', 'snmp_available': '0', 'ipmi_available': '0', 'jmx_available': '0',
                    'error': '', 'proxy_hostid': proxy, 'flags': '0', 'description': h.get('description', ''),
                    'maintenance_status': '0', '_groups': groups, '_templates': []}
            self.db['hosts'][hid] = host
            for itf in as_list(h.get('interfaces')):
                iid = self.next_id('interfaces')
                if str(itf.get('type', '')) not in AVAILABILITY_FIELD or not str(itf.get('port', '')):
                    raise ApiError('Incorrect arguments passed to function.')
                self.db['interfaces'][iid] = {
                    'interfaceid': iid, 'hostid': hid, 'main': str(itf.get('main', 1)), 'type': str(itf['type']),
                    'useip': str(itf.get('useip', 1)), 'ip': itf.get('ip', ''), 'dns': itf.get('dns', ''),
                    'port': str(itf['port']), 'bulk': '1'}
            self.set_macros(hid, h.get('macros'), False)
            self.link_templates(host, h.get('templates'))
            ids.append(hid)
        return {'hostids': ids}

    def m_host_update(self, p):
        ids = []
        for h in as_list(p):
            host = self.require('hosts', h.get('hostid'))
            for f in ('status', 'name', 'description'):
                if f in h:
                    host[f] = str(h[f])
            if 'proxy_hostid' in h:
                if str(h['proxy_hostid'] or '0') != '0':
                    self.require('proxies', h['proxy_hostid'])
                host['proxy_hostid'] = str(h['proxy_hostid'] or '0')
            if 'groups' in h:
                host['_groups'] = [self.require('groups', g.get('groupid'))['groupid'] for g in as_list(h['groups'])]
            if 'macros' in h:
                self.set_macros(host['hostid'], h['macros'], True)
            if 'templates' in h:
                self.link_templates(host, h['templates'])
            ids.append(host['hostid'])
        return {'hostids': ids}

    def m_host_delete(self, p):
        if not isinstance(p, list):
            raise ApiError('Invalid parameter "/": an array is expected.')
        hosts = [self.require('hosts', hid) for hid in p]
        for host in hosts:
            hid = host['hostid']
            self.delete_items([i for i, it in self.db['items'].items() if it['hostid'] == hid])
            for table, field in (('interfaces', 'hostid'), ('macros', 'hostid'), ('httptests', 'hostid')):
                for oid in [o for o, row in self.db[table].items() if row[field] == hid]:
                    del self.db[table][oid]
            del self.db['hosts'][hid]
        return {'hostids': [h['hostid'] for h in hosts]}

    def m_host_get(self, p):
        rows = query(list(self.db['hosts'].values()), p, [('hostids', 'hostid'), ('proxyids', 'proxy_hostid')])
        if p.get('groupids') is not None:
            wanted = {str(g) for g in as_list(p['groupids'])}
            rows = [h for h in rows if wanted & set(h['_groups'])]
        out = []
        for h in rows:
            row = pick(h, p.get('output'))
            if p.get('selectInterfaces') is not None:
                row['interfaces'] = [pick(i, p['selectInterfaces']) for i in self.interfaces_of(h['hostid'])]
            out.append(row)
        return out

    def m_template_get(self, p):
        rows = query(list(self.db['templates'].values()), p, [('templateids', 'templateid')])
        return [pick(t, p.get('output')) for t in rows]

    def m_item_create(self, p):
        ids = []
        for fields in as_list(p):
            owner = self.owner(str(fields.get('hostid')))
            if owner is None:
                raise ApiError(NO_OBJECT)
            hid, key = str(fields['hostid']), str(fields.get('key_', ''))
            if not re.fullmatch(r'[0-9A-Za-z_.\-]+(\[.*\])?', key):
                raise ApiError('Invalid key "%s" for item "%s" on "%s": incorrect syntax.' % (
                    key, fields.get('name'), owner['host']))
            if self.item_by_key(hid, key):
                raise ApiError('Item with key "%s" already exists on "%s".' % (key, owner['host']))
            if str(fields.get('value_type', '3')) not in VALUE_TYPE_NAMES or not fields.get('name'):
                raise ApiError('Incorrect arguments passed to function.')
            want = INTERFACE_FOR_TYPE.get(str(fields.get('type', '0')))
            if want and 'hostid' in owner:
                itf = self.db['interfaces'].get(str(fields.get('interfaceid') or ''))
                if itf is None:
                    raise ApiError('No interface found.')
                if itf['hostid'] != hid:
                    raise ApiError('Item uses host interface from non-parent host.')
                if want != '*' and itf['type'] != want:
                    raise ApiError('Item uses incorrect interface type.')
            ids.append(self.new_item(fields, hid)['itemid'])
        return {'itemids': ids}

    def m_item_get(self, p):
        rows = query(list(self.db['items'].values()), p, [('itemids', 'itemid'), ('hostids', 'hostid'),
                                                          ('interfaceids', 'interfaceid')])
        if p.get('webitems') is None:
            rows = [it for it in rows if it['type'] != '9']
        return [pick(self.item_row(it), p.get('output')) for it in rows]

    def m_history_get(self, p):
        vt = str(p.get('history', 3))
        wanted = None if p.get('itemids') is None else {str(i) for i in as_list(p['itemids'])}
        t_from, t_till = p.get('time_from'), p.get('time_till')
        rows = []
        for iid, hist in self.history.items():
            if wanted is not None and iid not in wanted:
                continue
            for clock, ns, value, htype in hist:
                if htype == vt and (t_from is None or clock >= int(t_from)) \
                        and (t_till is None or clock <= int(t_till)):
                    rows.append({'itemid': iid, 'clock': str(clock), 'value': value, 'ns': str(ns)})
        if p.get('sortfield') is None:
            rows.sort(key=lambda r: (int(r['clock']), int(r['ns'])))
        rows = query(rows, {k: p.get(k) for k in ('sortfield', 'sortorder', 'limit')})
        return [pick(r, p.get('output')) for r in rows]

    def m_trigger_create(self, p):
        ids = []
        for t in as_list(p):
            if not t.get('description'):
                raise ApiError('Incorrect arguments passed to function.')
            tid = self.next_id('triggers')
            expr, funcs = self.compile_expression(str(t.get('expression', '')), tid)
            trigger = {'triggerid': tid, 'expression': expr, 'description': t['description'],
                       'url': t.get('url', ''), 'status': str(t.get('status', 0)), 'value': '0',
                       'priority': str(t.get('priority', 0)), 'lastchange': '0', 'comments': t.get('comments', ''),
                       'error': '', 'templateid': '0', 'type': str(t.get('type', 0)), 'state': '0', 'flags': '0'}
            self.check_duplicate_trigger(trigger, expr, funcs)
            self.db['triggers'][tid] = trigger
            for f in funcs:
                self.db['functions'][f['functionid']] = f
            ids.append(tid)
        return {'triggerids': ids}

    def check_duplicate_trigger(self, trigger, expression, funcs):
        hosts = {self.db['items'][f['itemid']]['hostid'] for f in funcs}
        expanded = self.expand_with(expression, funcs)
        for other in self.db['triggers'].values():
            if other['triggerid'] != trigger['triggerid'] and other['description'] == trigger['description'] \
                    and self.expand(other) == expanded:
                raise ApiError('Trigger "%s" already exists on "%s".' % (
                    trigger['description'], self.owner(sorted(hosts)[0])['host']))

    def expand_with(self, expression, funcs):
        saved = dict(self.db['functions'])
        self.db['functions'].update({f['functionid']: f for f in funcs})
        try:
            return self.expand({'expression': expression})
        finally:
            self.db['functions'] = saved

    def m_trigger_update(self, p):
        ids = []
        for t in as_list(p):
            trigger = self.require('triggers', t.get('triggerid'))
            for f in ('description', 'url', 'comments'):
                if f in t:
                    trigger[f] = t[f]
            for f in ('status', 'priority', 'type'):
                if f in t:
                    trigger[f] = str(t[f])
            if 'expression' in t and t['expression'] != self.expand(trigger):
                expr, funcs = self.compile_expression(str(t['expression']), trigger['triggerid'])
                self.delete_triggers([trigger['triggerid']])
                self.check_duplicate_trigger(trigger, expr, funcs)
                trigger.update(expression=expr, value='0', state='0', error='', lastchange=str(int(time.time())))
                self.db['triggers'][trigger['triggerid']] = trigger
                for f in funcs:
                    self.db['functions'][f['functionid']] = f
            ids.append(trigger['triggerid'])
        return {'triggerids': ids}

    def m_trigger_delete(self, p):
        if not isinstance(p, list):
            raise ApiError('Invalid parameter "/": an array is expected.')
        ids = [self.require('triggers', tid)['triggerid'] for tid in p]
        self.delete_triggers(ids)
        return {'triggerids': ids}

    def m_trigger_get(self, p):
        self.eval_triggers()
        rows = list(self.db['triggers'].values())
        hosts_of = {t['triggerid']: {it['hostid'] for it in self.trigger_items(t)} for t in rows}
        if p.get('hostids') is not None:
            wanted = {str(h) for h in as_list(p['hostids'])}
            rows = [t for t in rows if hosts_of[t['triggerid']] & wanted]
        if p.get('active') is not None or p.get('monitored') is not None:
            rows = [t for t in rows if t['status'] == '0' and
                    all(self.owner(h).get('status') == '0' for h in hosts_of[t['triggerid']]) and
                    (p.get('monitored') is None or all(it['status'] == '0' for it in self.trigger_items(t)))]
        rows = query(rows, p, [('triggerids', 'triggerid')])
        out = []
        for t in rows:
            row = pick(t, p.get('output'))
            if 'expression' in row and p.get('expandExpression') is not None:
                row['expression'] = self.expand(t)
            if p.get('selectHosts') is not None:
                row['hosts'] = [pick(self.owner(h), p['selectHosts']) for h in sorted(hosts_of[t['triggerid']])]
            out.append(row)
        return out

    def m_usermacro_create(self, p):
        ids = []
        for m in as_list(p):
            if self.owner(str(m.get('hostid'))) is None:
                raise ApiError(NO_OBJECT)
            ids.append(self.create_macro(str(m['hostid']), m.get('macro'), m.get('value', '')))
        return {'hostmacroids': ids}

    def m_configuration_import(self, p):
        if p.get('format') != 'xml':
            raise ApiError('Invalid parameter "format": value must be one of xml.')
        source = p.get('source') or ''
        if not source.strip():
            raise ApiError('Cannot read XML: XML is empty.')
        try:
            root = ET.fromstring(source)
        except ET.ParseError as e:
            raise ApiError('Cannot read XML: %s.' % e)
        if root.tag != 'zabbix_export':
            raise ApiError('Invalid tag "/": "zabbix_export" is expected.')
        rules = p.get('rules') or {}
        trules, irules, grules = (rules.get(k) or {} for k in ('templates', 'items', 'groups'))

        def text(el, tag, default=''):
            found = el.find(tag)
            return default if found is None or found.text is None else found.text.strip()

        def group_ids(el):
            ids = []
            for name in [text(g, 'name') for g in el.findall('groups/group')]:
                g = next((g for g in self.db['groups'].values() if g['name'] == name), None)
                if g is None and grules.get('createMissing'):
                    g = self.db['groups'][self.m_hostgroup_create({'name': name})['groupids'][0]]
                if g is None:
                    raise ApiError('Group "%s" does not exist.' % name)
                ids.append(g['groupid'])
            return ids

        for tel in root.findall('templates/template'):
            name = text(tel, 'template')
            tpl = next((t for t in self.db['templates'].values() if t['host'] == name), None)
            if tpl is None and trules.get('createMissing'):
                if self.host_by_name(name):
                    raise ApiError('Host with the same name "%s" already exists.' % name)
                tid = self.next_id('hosts')
                tpl = self.db['templates'][tid] = {'templateid': tid, 'host': name, 'status': '3', '_groups': [],
                                                   '_templates': []}
            elif tpl is None or not trules.get('updateExisting'):
                continue
            tpl.update(name=text(tel, 'name') or name, description=text(tel, 'description'), _groups=group_ids(tel))
            if not tpl['_groups']:
                raise ApiError('Missing groups for template "%s".' % name)
            for mel in tel.findall('macros/macro'):
                macro = next((m for m in self.db['macros'].values()
                              if m['hostid'] == tpl['templateid'] and m['macro'] == text(mel, 'macro')), None)
                if macro is None:
                    self.create_macro(tpl['templateid'], text(mel, 'macro'), text(mel, 'value'))
                else:
                    macro['value'] = text(mel, 'value')
            keys = set()
            for iel in tel.findall('items/item'):
                fields = {f: text(iel, {'key_': 'key', 'trapper_hosts': 'allowed_hosts'}.get(f, f), None)
                          for f in INHERITED_FIELDS}
                fields = {f: XML_NAMES.get(f, {}).get(v, v) for f, v in fields.items() if v is not None}
                keys.add(fields.get('key_'))
                item = self.item_by_key(tpl['templateid'], fields.get('key_'))
                if item is None and irules.get('createMissing'):
                    self.m_item_create(dict(fields, hostid=tpl['templateid']))
                elif item is not None and irules.get('updateExisting'):
                    item.update({k: str(v) for k, v in fields.items()})
            if irules.get('deleteMissing'):
                self.delete_items([i for i, it in self.db['items'].items()
                                   if it['hostid'] == tpl['templateid'] and it['key_'] not in keys])
            for host in self.db['hosts'].values():
                if tpl['templateid'] in host['_templates']:
                    self.inherit(host, tpl)
        return True

    def m_httptest_create(self, p):
        ids = []
        for t in as_list(p):
            host = self.require('hosts', t.get('hostid'))
            name, steps = t.get('name'), as_list(t.get('steps'))
            if not name or not steps:
                raise ApiError('Incorrect arguments passed to function.')
            if any(x['hostid'] == host['hostid'] and x['name'] == name for x in self.db['httptests'].values()):
                raise ApiError('Web scenario "%s" already exists.' % name)
            if len({s.get('name') for s in steps}) != len(steps) or not all(s.get('name') and s.get('url')
                                                                           for s in steps):
                raise ApiError('Incorrect arguments passed to function.')
            tid = self.next_id('httptest')
            delay = str(t.get('delay', 60))
            test = {'httptestid': tid, 'name': name, 'hostid': host['hostid'], 'delay': delay,
                    'status': str(t.get('status', 0)), 'retries': '1', 'agent': 'Zabbix', 'applicationid': '0',
                    'templateid': '0', 'nextcheck': '0', 'variables': '', 'headers': '', 'steps': [],
                    '_items': {}, '_next': 0, '_running': False}
            q = quote_key_param(name)
            web = lambda n, k, vt, units: self.web_item(host, n, k, vt, units, delay)
            test['_items'] = {'in': web('Download speed for scenario "$1".', 'web.test.in[%s,,bps]' % q, '0', 'Bps'),
                              'fail': web('Failed step of scenario "$1".', 'web.test.fail[%s]' % q, '3', ''),
                              'error': web('Last error message of scenario "$1".', 'web.test.error[%s]' % q, '1', '')}
            for s in sorted(steps, key=lambda s: int(s.get('no', 0))):
                sq = quote_key_param(s['name'])
                test['steps'].append({
                    'httpstepid': self.next_id('httpstep'), 'httptestid': tid, 'name': s['name'],
                    'no': str(s.get('no', len(test['steps']) + 1)), 'url': s['url'],
                    'timeout': str(s.get('timeout', 15)),
                    'posts': s.get('posts', ''), 'required': s.get('required', ''),
                    'status_codes': s.get('status_codes') or '', 'variables': '', 'headers': '',
                    'follow_redirects': str(s.get('follow_redirects', 1)), 'retrieve_mode': '0',
                    '_items': {'in': web('Download speed for step "$2" of scenario "$1".',
                                         'web.test.in[%s,%s,bps]' % (q, sq), '0', 'Bps'),
                               'time': web('Response time for step "$2" of scenario "$1".',
                                           'web.test.time[%s,%s,resp]' % (q, sq), '0', 's'),
                               'rspcode': web('Response code for step "$2" of scenario "$1".',
                                              'web.test.rspcode[%s,%s]' % (q, sq), '3', '')}})
            self.db['httptests'][tid] = test
            ids.append(tid)
        return {'httptestids': ids}

    def web_item(self, host, name, key, value_type, units, delay):
        if self.item_by_key(host['hostid'], key):
            raise ApiError('Item with key "%s" already exists on "%s".' % (key, host['host']))
        return self.new_item({'type': '9', 'name': name, 'key_': key, 'value_type': value_type, 'units': units,
                              'delay': delay, 'history': '30', 'trends': '90'}, host['hostid'])['itemid']

    def m_httptest_get(self, p):
        rows = query(list(self.db['httptests'].values()), p, [('httptestids', 'httptestid'), ('hostids', 'hostid')])
        out = []
        for t in rows:
            row = pick(t, p.get('output'))
            if p.get('selectSteps') is not None:
                row['steps'] = [pick(s, p['selectSteps']) for s in t['steps']]
            out.append(row)
        return out

    def m_proxy_get(self, p):
        rows = query(list(self.db['proxies'].values()), p, [('proxyids', 'proxyid')])
        out = []
        for x in rows:
            row = pick(x, p.get('output'))
            if p.get('selectInterface') is not None:
                row['interface'] = []
            out.append(row)
        return out

    def m_proxy_create(self, p):
        ids = []
        for x in as_list(p):
            name = x.get('host')
            if not name or not re.fullmatch(r'[0-9A-Za-z _.\-]+', name):
                raise ApiError('Incorrect characters used for proxy name "%s".' % name)
            if str(x.get('status')) not in ('5', '6'):
                raise ApiError('Incorrect value used for proxy status "%s".' % x.get('status'))
            if any(y['host'] == name for y in self.db['proxies'].values()):
                raise ApiError('Proxy "%s" already exists.' % name)
            pid = self.next_id('hosts')
            self.db['proxies'][pid] = {'proxyid': pid, 'host': name, 'status': str(x['status']), 'lastaccess': '0',
                                       'description': x.get('description', '')}
            ids.append(pid)
        return {'proxyids': ids}

    def rpc(self, req):
        """Answers one JSON-RPC request object; returns the response object."""
        rid = req.get('id') if isinstance(req, dict) else None
        try:
            if not isinstance(req, dict) or req.get('jsonrpc') != '2.0' or not isinstance(req.get('method'), str):
                raise ApiError('JSON-rpc version is not specified or is incorrect.', -32600, 'Invalid Request.')
            method, params, auth = req['method'], req.get('params'), req.get('auth')
            handler = getattr(self, 'm_' + method.replace('.', '_'), None)
            if handler is None:
                raise ApiError('Incorrect API "%s".' % method.split('.')[0], -32601, 'Method not found.')
            if params is None or not isinstance(params, (dict, list)):
                raise ApiError('Invalid parameter "/": an array or object is expected.', -32600, 'Invalid Request.')
            if method == 'apiinfo.version' and auth is not None:
                raise ApiError('The "apiinfo.version" method must be called without the "auth" parameter.')
            if method not in ('apiinfo.version', 'user.login'):
                if auth is None:
                    raise ApiError('Not authorised.')
                if auth not in self.sessions:
                    raise ApiError('Session terminated, re-login, please.')
            if isinstance(params, list) and method.split('.')[1] in ('get', 'login', 'import'):
                params = {}
            with self.lock:
                saved = None if method.endswith('.get') else (copy.deepcopy(self.db), dict(self.seq))
                try:
                    result = handler(params)
                except Exception:
                    if saved:
                        self.db, self.seq = saved
                    raise
                for iid in [i for i in self.history if i not in self.db['items']]:
                    del self.history[iid]
            return {'jsonrpc': '2.0', 'result': result, 'id': rid}
        except ApiError as e:
            return {'jsonrpc': '2.0', 'error': {'code': e.code, 'message': e.message, 'data': e.data}, 'id': rid}
        except (KeyError, TypeError, ValueError, AttributeError) as e:
            return {'jsonrpc': '2.0', 'error': {'code': -32602, 'message': 'Invalid params.',
                                                'data': 'Incorrect arguments passed to function (%s).' % e}, 'id': rid}

    # ---- collected data ----
    def take_values(self, data, trapper):
        processed, failed, errors, touched = 0, 0, [], set()
        with self.lock:
            for d in data if isinstance(data, list) else []:
                host = self.host_by_name(str(d.get('host'))) if isinstance(d, dict) else None
                item = host and self.item_by_key(host['hostid'], str(d.get('key')))
                why = ('no host "%s"' % d.get('host') if host is None else
                       'no item "%s" on "%s"' % (d.get('key'), host['host']) if item is None else
                       'host "%s" is not monitored' % host['host'] if host['status'] != '0' else
                       'item "%s" is disabled' % item['key_'] if item['status'] != '0' else
                       'item "%s" is not a trapper item' % item['key_'] if trapper and item['type'] != '2' else
                       'host "%s" is monitored by a proxy' % host['host'] if trapper and host['proxy_hostid'] != '0'
                       else None)
                if why:
                    failed += 1
                    errors.append(why)
                    continue
                processed += 1
                if self.store(item, d.get('value'), d.get('clock'), d.get('ns')):
                    touched.add(item['itemid'])
                    field = AVAILABILITY_FIELD.get(INTERFACE_FOR_TYPE.get(item['type'], ''))
                    if field and not trapper:
                        host[field] = '1'
                else:
                    errors.append(item['error'])
            self.eval_triggers(touched)
        return processed, failed, errors

    def run_web_test(self, test):
        results, error, failed_step = [], None, 0
        try:
            for step in test['steps']:
                code, secs, size, err = fetch(step['url'], int(step['timeout']), step['follow_redirects'] == '1')
                if err is None and not status_ok(code, step['status_codes']):
                    err = 'response code "%d" did not match any of the required status codes "%s"' % (
                        code, step['status_codes'])
                results.append((step, code, secs, size))
                if err:
                    error, failed_step = err, int(step['no'])
                    break
        finally:
            with self.lock:
                live = self.db['httptests'].get(test['httptestid'])
                if live is not None and live['_items'] == test['_items']:
                    items, clock = self.db['items'], int(time.time())
                    for step, code, secs, size in results:
                        self.store(items[step['_items']['rspcode']], code, clock)
                        self.store(items[step['_items']['time']], secs, clock)
                        self.store(items[step['_items']['in']], size / secs if secs else 0, clock)
                    total_secs = sum(r[2] for r in results)
                    self.store(items[test['_items']['in']], sum(r[3] for r in results) / total_secs
                               if total_secs else 0, clock)
                    self.store(items[test['_items']['fail']], failed_step, clock)
                    if error:
                        self.store(items[test['_items']['error']], error, clock)
                    live['_running'], live['_next'] = False, time.time() + int(live['delay'])
                    live['nextcheck'] = str(int(live['_next']))
                    self.eval_triggers(set(live['_items'].values()) |
                                       {i for s in live['steps'] for i in s['_items'].values()})

    def web_loop(self):
        while True:
            time.sleep(0.5)
            with self.lock:
                due = [t for t in self.db['httptests'].values() if t['status'] == '0' and not t['_running']
                       and t['_next'] <= time.time() and self.db['hosts'][t['hostid']]['status'] == '0']
                for t in due:
                    t['_running'] = True
                due = copy.deepcopy(due)
            for t in due:
                threading.Thread(target=self.run_web_test, args=(t,), daemon=True).start()

    def dump(self):
        with self.lock:
            return {'db': self.db, 'history': {i: [{'clock': c, 'ns': n, 'value': v, 'value_type': t}
                                                   for c, n, v, t in h] for i, h in self.history.items()},
                    'sessions': sorted(self.sessions), 'iserver_tokens': self.iserver_tokens}


class NoRedirect(urllib.request.HTTPRedirectHandler):
    def redirect_request(self, *args, **kwargs):
        return None


def status_ok(code, spec):
    for part in [x.strip() for x in str(spec or '').split(',') if x.strip()]:
        low, _, high = part.partition('-')
        if int(low) <= code <= int(high or low):
            return True
    return not str(spec or '').strip()


def fetch(url, timeout, follow):
    """One web scenario step like Zabbix's libcurl check: (response code, seconds, bytes, error or None)."""
    parts = urllib.parse.urlsplit(url if '://' in url else 'http://' + url)
    host, port = parts.hostname, parts.port or (443 if parts.scheme == 'https' else 80)
    if not host or parts.scheme not in ('http', 'https'):
        return 0, 0.0, 0, 'URL using bad/illegal format or missing URL: %s' % url
    try:
        addresses = {a[4][0] for a in socket.getaddrinfo(host, port, type=socket.SOCK_STREAM)}
    except socket.gaierror:
        return 0, 0.0, 0, "Couldn't resolve host name: Could not resolve host: %s" % host
    if not all(ipaddress.ip_address(a.split('%')[0]).is_loopback for a in addresses):
        return 0, 0.0, 0, "Couldn't connect to server: the stand-in checks loopback addresses only, not %s" % host
    handlers = [urllib.request.HTTPSHandler(context=ssl._create_unverified_context())]
    opener = urllib.request.build_opener(*(handlers if follow else handlers + [NoRedirect]))
    start = time.monotonic()
    try:
        try:
            with opener.open(urllib.request.Request(parts.geturl(), headers={'User-Agent': 'Zabbix'}),
                             timeout=timeout) as resp:
                code, body = resp.status, resp.read()
        except urllib.error.HTTPError as e:
            code, body = e.code, e.read()
        return code, time.monotonic() - start, len(body), None
    except (TimeoutError, socket.timeout):
        return 0, 0.0, 0, 'Timeout was reached: Connection timed out after %d milliseconds' % (timeout * 1000)
    except urllib.error.URLError as e:
        if isinstance(e.reason, (TimeoutError, socket.timeout)):
            return 0, 0.0, 0, 'Timeout was reached: Connection timed out after %d milliseconds' % (timeout * 1000)
        if isinstance(e.reason, ConnectionRefusedError):
            return 0, 0.0, 0, "Couldn't connect to server: Failed to connect to %s port %d: Connection refused" % (
                host, port)
        return 0, 0.0, 0, "Couldn't connect to server: %s" % e.reason
    except (OSError, http.client.HTTPException) as e:
        return 0, 0.0, 0, 'Failure when receiving data from the peer: %s' % e


class ApiHandler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, fmt, *args):
        if self.state.args.verbose:
            sys.stderr.write('api: ' + fmt % args + '\n')

    def reply(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_GET(self):
        if self.path.split('?')[0] == '/stub/state':
            return self.reply(200, self.state.dump())
        self.reply(404, {'error': 'not found'})

    def do_POST(self):
        path, raw = self.path.split('?')[0], self.body()
        if path == '/stub/reset':
            self.state.reset()
            return self.reply(200, {'reset': True})
        if path == '/stub/values':
            try:
                data = json.loads(raw or b'null')
            except ValueError:
                return self.reply(400, {'error': 'invalid JSON'})
            processed, failed, errors = self.state.take_values(data.get('data') if isinstance(data, dict) else data,
                                                               trapper=False)
            return self.reply(200, {'processed': processed, 'failed': failed, 'errors': errors})
        if not path.endswith('api_jsonrpc.php'):
            return self.reply(404, {'error': 'not found'})
        ctype = (self.headers.get('Content-Type') or '').split(';')[0].strip().lower()
        if ctype not in ('application/json-rpc', 'application/json', 'application/jsonrequest'):
            self.send_response(412)
            self.send_header('Content-Length', '0')
            self.end_headers()
            return
        try:
            req = json.loads(raw.decode('utf-8'))
        except ValueError:
            return self.reply(200, {'jsonrpc': '2.0', 'error': {
                'code': -32700, 'message': 'Parse error.',
                'data': 'Invalid JSON. An error occurred on the server while parsing the JSON text.'}, 'id': None})
        resp = self.state.rpc(req)
        if self.state.args.verbose:
            sys.stderr.write('rpc %s -> %s\n' % (req.get('method') if isinstance(req, dict) else req,
                                                 json.dumps(resp.get('error') or resp.get('result'))[:300]))
        self.reply(200, resp)


class IServerHandler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, fmt, *args):
        if self.state.args.verbose:
            sys.stderr.write('iserver: ' + fmt % args + '\n')

    def reply(self, status, body, ctype='application/json;charset=UTF-8'):
        body = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def services(self, prefix):
        base = 'http://%s%s/services/' % (self.headers.get('Host') or '%s:%d' % self.server.server_address[:2], prefix)
        out = []
        for s in self.state.args.service_list:
            s = dict(s) if isinstance(s, dict) else {'name': s}
            component, _, interface = s['name'].partition('/')
            s.setdefault('url', base + s['name'])
            s.setdefault('componentName', component)
            s.setdefault('interfaceName', interface)
            s.setdefault('componentType', 'com.supermap.services.components.impl.MapImpl')
            s.setdefault('interfaceType', 'com.supermap.services.rest.RestServlet')
            s.setdefault('authorizeSetting', {'type': 'PUBLIC', 'permittedRoles': [], 'deniedRoles': []})
            s.setdefault('isClusterService', False)
            out.append(s)
        return out

    def do_POST(self):
        path = self.path.split('?')[0]
        if not path.endswith('/services/security/tokens.json'):
            return self.reply(404, {'succeed': False, 'error': {'code': 404, 'errorMsg': 'Resource not found.'}})
        try:
            req = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
        except ValueError:
            req = {}
        args = self.state.args
        if not isinstance(req, dict) or req.get('userName') != args.iserver_user \
                or req.get('password') != args.iserver_password:
            return self.reply(401, {'succeed': False, 'error': {
                'code': 401, 'errorMsg': 'The user name or password is incorrect.'}})
        token = secrets.token_urlsafe(48) + '..'
        with self.state.lock:
            self.state.iserver_tokens.append({'token': token, 'userName': req['userName'],
                                              'expiration': req.get('expiration'), 'issued': int(time.time())})
        self.reply(200, token.encode('ascii'))

    def do_GET(self):
        path = self.path.split('?')[0]
        if path.endswith('/services.json'):
            return self.reply(200, self.services(path[:-len('/services.json')]))
        prefix, sep, rest = path.partition('/services/')
        for s in self.services(prefix) if sep else []:
            if rest == s['name'] or rest.startswith(s['name'] + '.') or rest.startswith(s['name'] + '/'):
                return self.reply(200, {'name': s['name'], 'url': s['url']})
        if re.search(r'/(iserver|iportal)/?$', path):
            return self.reply(200, b'<html><body>SuperMap iServer stand-in</body></html>', 'text/html;charset=UTF-8')
        self.reply(404, {'succeed': False, 'error': {'code': 404, 'errorMsg': 'Resource not found: %s' % path}})


class TrapperHandler(socketserver.BaseRequestHandler):
    state = None

    def read(self, n):
        data = b''
        while len(data) < n:
            chunk = self.request.recv(n - len(data))
            if not chunk:
                raise ConnectionError('short read')
            data += chunk
        return data

    def handle(self):
        self.request.settimeout(10)
        try:
            head = self.read(13)
            if head[:4] != b'ZBXD' or head[4] != 1:
                return
            length = struct.unpack('<I', head[5:9])[0]
            req = json.loads(self.read(length).decode('utf-8'))
        except (ConnectionError, OSError, ValueError):
            return
        started = time.monotonic()
        if isinstance(req, dict) and req.get('request') == 'sender data':
            data = req.get('data') if isinstance(req.get('data'), list) else []
            for d in data:
                if isinstance(d, dict) and d.get('clock') is None and req.get('clock') is not None:
                    d['clock'] = req['clock']
            processed, failed, errors = self.state.take_values(data, trapper=True)
            if self.state.args.verbose and errors:
                sys.stderr.write('trapper: %s\n' % '; '.join(errors))
            resp = {'response': 'success', 'info': 'processed: %d; failed: %d; total: %d; seconds spent: %.6f' % (
                processed, failed, processed + failed, time.monotonic() - started)}
        else:
            resp = {'response': 'failed', 'info': 'unsupported request "%s"' % (
                req.get('request') if isinstance(req, dict) else req)}
        body = json.dumps(resp).encode('utf-8')
        self.request.sendall(b'ZBXD\x01' + struct.pack('<Q', len(body)) + body)


def main():
    ap = argparse.ArgumentParser(description='Zabbix server (and SuperMap iServer) stand-in for iManager tests.')
    ap.add_argument('--bind', default='127.0.0.1', help='address of all listeners (default 127.0.0.1)')
    ap.add_argument('--http-port', type=int, default=10080, help='JSON-RPC port, API at /api_jsonrpc.php')
    ap.add_argument('--trapper-port', type=int, default=10051, help='trapper (zabbix_sender) port')
    ap.add_argument('--iserver-port', type=int, default=8090, help='iServer stand-in port, 0 = off')
    ap.add_argument('--user', default='Admin', help='Zabbix API user (default Admin)')
    ap.add_argument('--password', default='zabbix', help='Zabbix API password (default zabbix)')
    ap.add_argument('--iserver-user', default='admin', help='iServer token user (default admin)')
    ap.add_argument('--iserver-password', default='iserver', help='iServer token password (default iserver)')
    ap.add_argument('--services', help='JSON file: list of service names or {name, url, ...} for services.json')
    ap.add_argument('--service', action='append', help='a service name for services.json (repeatable)')
    ap.add_argument('--no-web-checks', action='store_true', help='do not run the HTTP checks of web scenarios')
    ap.add_argument('--verbose', action='store_true', help='log requests to stderr')
    args = ap.parse_args()
    args.service_list = list(args.service or [])
    if args.services:
        with open(args.services, encoding='utf-8') as f:
            args.service_list += json.load(f)
    if not args.service_list:
        args.service_list = list(DEFAULT_SERVICES)

    state = State(args)
    ApiHandler.state = IServerHandler.state = TrapperHandler.state = state
    servers = [ThreadingHTTPServer((args.bind, args.http_port), ApiHandler)]
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    servers.append(socketserver.ThreadingTCPServer((args.bind, args.trapper_port), TrapperHandler))
    if args.iserver_port:
        servers.append(ThreadingHTTPServer((args.bind, args.iserver_port), IServerHandler))
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    if not args.no_web_checks:
        threading.Thread(target=state.web_loop, daemon=True).start()
    print('zabbix stand-in: api http://%s:%d/api_jsonrpc.php, trapper %s:%d, iserver %s' % (
        args.bind, args.http_port, args.bind, args.trapper_port,
        'http://%s:%d' % (args.bind, args.iserver_port) if args.iserver_port else 'off'), flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
