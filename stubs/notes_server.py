#!/usr/bin/env python3
"""Stand-in for the notes server the app talks to (data/remote/ApiService.kt),
for running and trying the app on this machine.

Usage: python3 stubs/notes_server.py PORT [DATA_DIR]

Two parts are stand-ins:
- It recognises no speech: raw_transcript is computed from the WAV received
  (duration in seconds and RMS loudness in dBFS), and corrected_transcript is
  a cleaned, sentence-style form derived from raw_transcript.
- It has no language model: the chat reply is computed from the message and
  the corrected transcripts of the user's utterances inside the chosen scope.

Standard library only. Users, tokens, sessions and utterances live in memory;
WAV files are kept as DATA_DIR/<utterance_id>.wav.
"""
import array, hashlib, io, json, math, os, secrets, sys, tempfile, threading, uuid, wave
from datetime import date, datetime, timedelta
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

BASE, FMT = "/api/v1/", "%Y-%m-%d %H:%M:%S"
SCOPES = {"1h": timedelta(hours=1), "6h": timedelta(hours=6), "12h": timedelta(hours=12),
          "1d": timedelta(days=1), "1w": timedelta(weeks=1), "1m": timedelta(days=30), "all": None}
DATA_DIR = None
LOCK = threading.Lock()
USERS, TOKENS, SESSIONS, UTTS = {}, {}, {}, {}  # name->user, token->name, id->session, id->utterance


class ApiError(Exception):
    def __init__(self, status, msg):
        super().__init__(msg)
        self.status = status


def hash_pw(salt, pw):
    return hashlib.sha256((salt + pw).encode()).hexdigest()


def parse_day(s, name):
    try:
        return date.fromisoformat(s) if s else None
    except (TypeError, ValueError):
        raise ApiError(400, f"{name} must be YYYY-MM-DD")


def in_days(d, lo, hi):
    return (lo is None or d >= lo) and (hi is None or d <= hi)


def wav_path(uid):
    return os.path.join(DATA_DIR, uid + ".wav")


def transcribe(data):
    """Stand-in for speech recognition: describe the audio (duration, loudness)."""
    try:
        with wave.open(io.BytesIO(data)) as w:
            width, rate, n = w.getsampwidth(), w.getframerate(), w.getnframes()
            frames = w.readframes(n)
    except (wave.Error, EOFError, ValueError) as e:
        raise ApiError(400, f"not a parseable WAV: {e or type(e).__name__}")
    if rate <= 0:
        raise ApiError(400, "not a parseable WAV: bad sample rate")
    if width == 2:  # the expected case: 16-bit PCM
        s = array.array("h", frames[: len(frames) // 2 * 2])
        if sys.byteorder == "big":
            s.byteswap()
    else:  # 8-bit is unsigned, wider samples are signed little-endian
        s = [int.from_bytes(frames[i:i + width], "little", signed=width > 1) - (width == 1) * 128
             for i in range(0, len(frames) - width + 1, width)]
    rms = math.sqrt(sum(x * x for x in s) / len(s)) if len(s) else 0.0
    loud = f"loudness {round(20 * math.log10(rms / 2 ** (8 * width - 1)))} dBFS" if rms > 0 else "silent"
    return f"[speech {n / rate:.1f} s, {loud}]"


def correct(raw):
    """Stand-in for transcript correction: raw_transcript cleaned into a sentence."""
    t = raw.strip("[] ").replace(" s,", " seconds,").replace(", silent", ", silent audio")
    return t[:1].upper() + t[1:].rstrip(".") + "."


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):  # one short line per request, on stderr
        sys.stderr.write(fmt % args + "\n")

    def send(self, status, payload=None, raw=None, ctype="application/json"):
        data = raw if raw is not None else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_error(self, code, message=None, explain=None):  # e.g. 501 for PUT: JSON too
        self.close_connection = True
        self.send(code, {"error": message or self.responses.get(code, ("error",))[0]})

    do_GET = lambda self: self.dispatch("GET")
    do_POST = lambda self: self.dispatch("POST")

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            n = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            return self.send_error(400, "bad Content-Length")
        self.body = self.rfile.read(n) if n > 0 else b""  # always consume it (keep-alive)
        try:
            if not url.path.startswith(BASE):
                raise ApiError(404, "not found")
            self.route(method, [p for p in url.path[len(BASE):].split("/") if p])
        except ApiError as e:
            self.send(e.status, {"error": str(e)})
        except Exception as e:  # keep serving; report as JSON
            self.send(500, {"error": f"internal error: {e!r}"})

    def json_in(self):
        try:
            obj = json.loads(self.body or b"{}")
        except ValueError:
            raise ApiError(400, "invalid JSON body")
        if not isinstance(obj, dict):
            raise ApiError(400, "JSON body must be an object")
        return obj

    def audio_in(self):
        """Parse the multipart/form-data body; return (audio bytes, language text)."""
        ctype = self.headers.get("Content-Type", "")
        if "multipart/form-data" not in ctype.lower():
            raise ApiError(400, "expected multipart/form-data")
        msg = BytesParser(policy=HTTP).parsebytes(
            b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + self.body)
        parts = {}
        for p in msg.iter_parts() if msg.is_multipart() else []:
            name = p.get_param("name", header="content-disposition")
            if name:
                parts[name] = p.get_payload(decode=True) or b""
        if not parts.get("audio"):
            raise ApiError(400, "missing 'audio' part")
        return parts["audio"], parts.get("language", b"").decode("utf-8", "replace").strip()

    def user(self):
        auth = self.headers.get("Authorization", "")
        tok = auth[7:].strip() if auth[:7].lower() == "bearer " else ""
        with LOCK:
            name = TOKENS.get(tok)
        if not name:
            raise ApiError(401, "missing or invalid access token")
        return name

    def route(self, m, p):
        if m == "GET" and p == ["health"]:
            return self.send(200, {"status": "ok"})
        if m == "POST" and p in (["auth", "register"], ["auth", "login"]):
            return self.auth(p[1] == "register")
        h = {("POST", "sessions"): self.new_session, ("GET", "sessions"): self.list_sessions,
             ("GET", "sessions", "*"): self.get_session,
             ("POST", "sessions", "*", "finalize"): self.finalize,
             ("POST", "sessions", "*", "utterances"): self.add_utterance,
             ("GET", "utterances", "missing-audio"): self.missing_audio,
             ("GET", "utterances", "*", "audio"): self.get_audio,
             ("POST", "utterances", "*", "audio"): self.put_audio,
             ("GET", "context", "today"): self.today, ("POST", "chat"): self.chat}
        fn = h.get((m, *p)) or (len(p) >= 2 and h.get((m, p[0], "*", *p[2:])))
        if not fn:
            raise ApiError(404, "no such route")
        fn(self.user(), *p[1:2])

    # --- auth -------------------------------------------------------------
    def auth(self, register):
        b = self.json_in()
        name, pw = str(b.get("username") or "").strip(), str(b.get("password") or "")
        if not name or not pw.strip():
            raise ApiError(400, "username and password are required")
        with LOCK:
            u = USERS.get(name)
            if register:
                if u:
                    raise ApiError(409, "username already taken")
                salt = secrets.token_hex(16)
                u = USERS[name] = {"id": len(USERS) + 1, "salt": salt, "hash": hash_pw(salt, pw)}
            elif not u or not secrets.compare_digest(u["hash"], hash_pw(u["salt"], pw)):
                raise ApiError(401, "wrong username or password")
            tok = secrets.token_urlsafe(32)
            TOKENS[tok] = name
        self.send(200, {"user_id": u["id"], "username": name, "access_token": tok})

    # --- sessions ---------------------------------------------------------
    @staticmethod
    def own(table, user, key, what):
        item = table.get(key)
        if not item or item["owner"] != user:
            raise ApiError(404, f"{what} not found")
        return item

    def new_session(self, user):
        lang, sid = str(self.json_in().get("language") or ""), uuid.uuid4().hex
        with LOCK:
            SESSIONS[sid] = {"owner": user, "language": lang, "created": datetime.now(),
                             "finalized": False, "utts": []}
        self.send(200, {"session_id": sid})

    def list_sessions(self, user):
        lo, hi = (parse_day(self.query.get(k), k) for k in ("date_from", "date_to"))
        with LOCK:
            out = [{"session_id": sid, "language": s["language"], "created_at": s["created"].strftime(FMT),
                    "utterance_count": len(s["utts"]), "_t": s["created"]} for sid, s in SESSIONS.items()
                   if s["owner"] == user and in_days(s["created"].date(), lo, hi)]
        out.sort(key=lambda r: r.pop("_t"), reverse=True)
        self.send(200, out)

    def get_session(self, user, sid):
        with LOCK:
            s = self.own(SESSIONS, user, sid, "session")
            out = {"session_id": sid, "language": s["language"], "created_at": s["created"].strftime(FMT),
                   "utterances": [{"utterance_id": u, "raw_transcript": UTTS[u]["raw"],
                                   "corrected_transcript": UTTS[u]["corrected"]} for u in s["utts"]]}
        self.send(200, out)

    def finalize(self, user, sid):
        with LOCK:
            self.own(SESSIONS, user, sid, "session")["finalized"] = True
        self.send(200, {"session_id": sid, "status": "finalized"})

    def add_utterance(self, user, sid):
        with LOCK:
            self.own(SESSIONS, user, sid, "session")
        data, lang = self.audio_in()
        raw = transcribe(data)
        uid = uuid.uuid4().hex
        with open(wav_path(uid), "wb") as f:
            f.write(data)
        with LOCK:
            s = self.own(SESSIONS, user, sid, "session")
            UTTS[uid] = {"owner": user, "session": sid, "raw": raw, "corrected": correct(raw),
                         "created": datetime.now(), "language": lang or s["language"]}
            s["utts"].append(uid)
        self.send(200, {"utterance_id": uid, "raw_transcript": raw,
                        "corrected_transcript": UTTS[uid]["corrected"]})

    # --- utterances -------------------------------------------------------
    def missing_audio(self, user, _):
        with LOCK:
            mine = [uid for uid, u in UTTS.items() if u["owner"] == user]
        self.send(200, {"utterance_ids": [u for u in mine if not os.path.isfile(wav_path(u))]})

    def get_audio(self, user, uid):
        with LOCK:
            self.own(UTTS, user, uid, "utterance")
        try:
            with open(wav_path(uid), "rb") as f:
                data = f.read()
        except OSError:
            raise ApiError(404, "audio file not stored")
        self.send(200, raw=data, ctype="audio/wav")

    def put_audio(self, user, uid):
        with LOCK:
            self.own(UTTS, user, uid, "utterance")
        data, _ = self.audio_in()
        with open(wav_path(uid), "wb") as f:
            f.write(data)
        self.send(200, {"utterance_id": uid, "status": "stored"})

    # --- context and chat -------------------------------------------------
    def mine(self, user):
        with LOCK:
            return sorted((u for u in UTTS.values() if u["owner"] == user), key=lambda u: u["created"])

    def today(self, user, _):
        d = date.today()
        self.send(200, [{"session_id": u["session"], "raw_transcript": u["raw"],
                         "corrected_transcript": u["corrected"], "created_at": u["created"].strftime(FMT)}
                        for u in self.mine(user) if u["created"].date() == d])

    def chat(self, user):
        """Stand-in for the language model: reply built from the message and scoped transcripts."""
        b = self.json_in()
        msg, scope = str(b.get("message") or "").strip(), str(b.get("scope") or "all")
        if not msg:
            raise ApiError(400, "message is required")
        now = datetime.now()
        if scope == "today":
            start = datetime.combine(now.date(), datetime.min.time())
        elif scope in SCOPES:
            start = SCOPES[scope] and now - SCOPES[scope]
        else:
            raise ApiError(400, f"unknown scope '{scope}'")
        lo, hi = parse_day(b.get("date_from"), "date_from"), parse_day(b.get("date_to"), "date_to")
        texts = [u["corrected"] for u in self.mine(user)
                 if (start is None or u["created"] >= start) and in_days(u["created"].date(), lo, hi)]
        where = {"all": "in all time", "today": "today"}.get(scope, f"in the last {scope}")
        n, asked = len(texts), msg + ("" if msg[-1] in ".?!" else ".")
        reply = (f"You asked: {asked} {where[0].upper() + where[1:]} there {'is' if n == 1 else 'are'} {n} "
                 f"utterance{'' if n == 1 else 's'}: {' '.join(texts)}") if n else f"No recordings {where}."
        self.send(200, {"reply": reply})


def main():
    global DATA_DIR
    if len(sys.argv) < 2:
        sys.exit("usage: notes_server.py PORT [DATA_DIR]")
    port = int(sys.argv[1])
    DATA_DIR = sys.argv[2] if len(sys.argv) > 2 else tempfile.mkdtemp(prefix="notes_")
    os.makedirs(DATA_DIR, exist_ok=True)
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    print(f"notes server on http://127.0.0.1:{port}{BASE}  (audio in {DATA_DIR})", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
