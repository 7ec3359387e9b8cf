#!/usr/bin/env python3
# A small mail sink for iManager's tests and local runs -- not a mail server: it delivers nothing.
# It speaks plain SMTP (EHLO/HELO, AUTH PLAIN/LOGIN accepting any credentials, MAIL, RCPT, DATA, RSET, NOOP, QUIT;
# no TLS) and writes each message it accepts into --dir as an .eml file, with the envelope prepended as
# Return-Path and X-Envelope-To headers. The files are its only state. Over HTTP (--http-port) it lists them:
# GET /messages -> [{from, to, subject, date, body, file}], and DELETE /messages removes them.
# Python 3.11 standard library only.
import argparse
import base64
import binascii
import email.policy
import json
import os
import re
import socket
import socketserver
import threading
import time
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAX_LINE = 65536
ADDRESS = re.compile(r'^\s*<([^>]*)>|^\s*(\S+)')


class Mailbox:
    def __init__(self, directory):
        self.directory = directory
        self.lock = threading.Lock()
        os.makedirs(directory, exist_ok=True)

    def files(self):
        return sorted(os.path.join(self.directory, n) for n in os.listdir(self.directory) if n.endswith('.eml'))

    def store(self, sender, recipients, data):
        envelope = 'Return-Path: <%s>\r\nX-Envelope-To: %s\r\n' % (sender, ', '.join(recipients))
        with self.lock:
            path = os.path.join(self.directory, '%020d.eml' % time.time_ns())
            with open(path + '.tmp', 'wb') as f:
                f.write(envelope.encode('utf-8') + data)
            os.replace(path + '.tmp', path)
        return os.path.basename(path)[:-4]

    def messages(self):
        result = []
        for path in self.files():
            try:
                with open(path, 'rb') as f:
                    msg = BytesParser(policy=email.policy.default).parse(f)
            except FileNotFoundError:
                continue
            sender = str(msg.get('Return-Path', '')).strip().strip('<>')
            recipients = [r.strip() for r in str(msg.get('X-Envelope-To', '')).split(',') if r.strip()]
            result.append({'from': sender, 'to': recipients, 'subject': str(msg.get('Subject', '')),
                           'date': str(msg['Date']) if msg['Date'] else None, 'body': body_of(msg), 'file': path})
        return result

    def clear(self):
        removed = 0
        for path in self.files():
            try:
                os.remove(path)
                removed += 1
            except FileNotFoundError:
                pass
        return removed


def body_of(msg):
    for part in msg.walk():
        if part.get_content_type() in ('text/html', 'text/plain') and not part.is_attachment():
            try:
                return part.get_content()
            except (LookupError, ValueError):
                return part.get_payload(decode=True).decode('utf-8', 'replace')
    return None


class SMTPHandler(socketserver.StreamRequestHandler):
    def reply(self, text):
        self.wfile.write(text.encode('utf-8') + b'\r\n')
        self.wfile.flush()

    def readline(self):
        line = self.rfile.readline(MAX_LINE)
        if not line:
            raise ConnectionAbortedError()
        return line

    def handle(self):
        self.greeted = False
        self.authenticated = False
        self.reset()
        self.reply('220 %s ESMTP iManager mail sink' % self.server.hostname)
        try:
            while True:
                line = self.readline().decode('utf-8', 'replace').rstrip('\r\n')
                verb, _, arg = line.partition(' ')
                handler = getattr(self, 'smtp_' + verb.upper(), None) if verb.isalpha() else None
                if handler is None:
                    self.reply('500 5.5.2 command not recognized')
                elif handler(arg.strip()) is False:
                    return
        except (ConnectionError, OSError):
            pass

    def reset(self):
        self.sender = None
        self.recipients = []

    def smtp_HELO(self, arg):
        if not arg:
            return self.reply('501 5.5.4 HELO needs a domain')
        self.greeted = True
        self.reset()
        self.reply('250 %s' % self.server.hostname)

    def smtp_EHLO(self, arg):
        if not arg:
            return self.reply('501 5.5.4 EHLO needs a domain')
        self.greeted = True
        self.reset()
        self.reply('250-%s greets %s' % (self.server.hostname, arg))
        self.reply('250-AUTH PLAIN LOGIN')
        self.reply('250-8BITMIME')
        self.reply('250 HELP')

    def smtp_AUTH(self, arg):
        if not self.greeted:
            return self.reply('503 5.5.1 EHLO first')
        if self.authenticated:
            return self.reply('503 5.5.1 already authenticated')
        mechanism, _, initial = arg.partition(' ')
        mechanism = mechanism.upper()
        if mechanism not in ('PLAIN', 'LOGIN'):
            return self.reply('504 5.5.4 unrecognized authentication type')
        try:
            if mechanism == 'PLAIN':
                response = initial or self.challenge('')
                if len(base64.b64decode(response, validate=True).split(b'\0')) != 3:
                    return self.reply('501 5.5.2 malformed PLAIN response')
            else:
                user = initial or self.challenge('VXNlcm5hbWU6')
                base64.b64decode(user, validate=True)
                base64.b64decode(self.challenge('UGFzc3dvcmQ6'), validate=True)
        except LookupError:
            return self.reply('501 5.7.0 authentication cancelled')
        except (binascii.Error, ValueError):
            return self.reply('501 5.5.2 cannot decode response')
        self.authenticated = True
        self.reply('235 2.7.0 authentication successful')

    def challenge(self, text):
        self.reply('334 ' + text if text else '334 ')
        response = self.readline().decode('ascii', 'replace').strip()
        if response == '*':
            raise LookupError()
        return response

    def smtp_MAIL(self, arg):
        if not self.greeted:
            return self.reply('503 5.5.1 EHLO first')
        if self.sender is not None:
            return self.reply('503 5.5.1 nested MAIL command')
        address = parse_address(arg, 'FROM:')
        if address is None:
            return self.reply('501 5.5.4 syntax: MAIL FROM:<address>')
        self.sender = address
        self.reply('250 2.1.0 OK')

    def smtp_RCPT(self, arg):
        if self.sender is None:
            return self.reply('503 5.5.1 MAIL first')
        address = parse_address(arg, 'TO:')
        if not address:
            return self.reply('501 5.5.4 syntax: RCPT TO:<address>')
        self.recipients.append(address)
        self.reply('250 2.1.5 OK')

    def smtp_DATA(self, arg):
        if not self.recipients:
            return self.reply('503 5.5.1 RCPT first')
        self.reply('354 end data with <CR><LF>.<CR><LF>')
        lines = []
        while True:
            line = self.readline()
            if line in (b'.\r\n', b'.\n'):
                break
            lines.append(line[1:] if line.startswith(b'.') else line)
        queued = self.server.mailbox.store(self.sender, self.recipients, b''.join(lines))
        self.reset()
        self.reply('250 2.0.0 OK queued as %s' % queued)

    def smtp_RSET(self, arg):
        self.reset()
        self.reply('250 2.0.0 OK')

    def smtp_NOOP(self, arg):
        self.reply('250 2.0.0 OK')

    def smtp_QUIT(self, arg):
        self.reply('221 2.0.0 bye')
        return False


def parse_address(arg, keyword):
    if not arg.upper().startswith(keyword):
        return None
    match = ADDRESS.match(arg[len(keyword):])
    if match is None:
        return None
    return match.group(1) if match.group(1) is not None else match.group(2)


class SMTPServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


class HTTPHandler(BaseHTTPRequestHandler):
    def send_json(self, status, value):
        body = json.dumps(value, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.split('?')[0].rstrip('/') != '/messages':
            return self.send_json(404, {'error': 'no such path: ' + self.path})
        self.send_json(200, self.server.mailbox.messages())

    def do_DELETE(self):
        if self.path.split('?')[0].rstrip('/') != '/messages':
            return self.send_json(404, {'error': 'no such path: ' + self.path})
        self.send_json(200, {'deleted': self.server.mailbox.clear()})

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description='SMTP mail sink for iManager tests')
    parser.add_argument('--port', type=int, default=2525)
    parser.add_argument('--http-port', type=int, default=2580)
    parser.add_argument('--bind', default='127.0.0.1')
    parser.add_argument('--dir', default='/tmp/imanager-mail')
    args = parser.parse_args()
    mailbox = Mailbox(args.dir)
    smtp = SMTPServer((args.bind, args.port), SMTPHandler)
    smtp.mailbox = mailbox
    smtp.hostname = socket.gethostname()
    http = ThreadingHTTPServer((args.bind, args.http_port), HTTPHandler)
    http.mailbox = mailbox
    threading.Thread(target=http.serve_forever, daemon=True).start()
    print('mail sink: SMTP %s:%d, HTTP %s:%d, dir %s' % (args.bind, args.port, args.bind, args.http_port, args.dir),
          flush=True)
    try:
        smtp.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
