<!DOCTYPE html>
<html lang="de"><head><meta charset="utf-8"><title>NfL (stand-in)</title></head>
<body>
<h1>Nachrichten f&uuml;r Luftfahrer (stand-in)</h1>
<ul>
<li>NfL 2026-1-1001: Stand-in notice about restricted areas.</li>
<li>NfL 2026-2-0502: Stand-in notice about radio frequencies.</li>
</ul>
<p>This page comes from the local stand-in server.</p>
</body></html>
