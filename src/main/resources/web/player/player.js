// The player page: owner mode at /player?id=<download id>, share mode at /s/<token>.
(function () {
  const $ = (id) => document.getElementById(id);
  const enc = encodeURIComponent;
  const shared = location.pathname.match(/^\/s\/([^/]+)/);
  const id = new URLSearchParams(location.search).get('id');
  const base = shared ? '/s/' + shared[1] : null;
  const infoUrl = shared ? base + '/info' : '/player/api/info?id=' + enc(id);
  const thumbUrl = shared ? base + '/thumb' : '/player/thumb/' + enc(id);

  function json(url, opts) {
    return fetch(url, opts).then((r) => (r.ok ? r.json() : Promise.reject(new Error('HTTP ' + r.status))));
  }

  function play(info) {
    $('title').textContent = info.name;
    document.title = info.name + ' - WDM';
    const media = document.createElement(info.audio ? 'audio' : 'video');
    media.controls = true;
    media.preload = 'metadata';
    if (!info.audio) media.poster = thumbUrl;
    let fallback = media.canPlayType(info.mime) === '';
    media.src = fallback ? info.fallback : info.src;
    if (fallback) $('status').textContent = 'Format converti à la volée par le serveur.';
    media.addEventListener('error', () => {
      if (fallback) { $('status').textContent = 'Lecture impossible.'; return; }
      fallback = true;
      $('status').textContent = 'Format converti à la volée par le serveur.';
      media.src = info.fallback;
      media.play().catch(() => {});
    });
    $('stage').replaceChildren(media);
  }

  function item(text, href) {
    const li = document.createElement('li');
    const a = document.createElement('a');
    a.textContent = text;
    a.href = href;
    li.append(a);
    return li;
  }

  function showShare(info) {
    $('share').textContent = info.shared ? 'Arrêter le partage' : 'Partager';
    $('link').hidden = !info.shared;
    if (info.url) $('link').value = location.origin + info.url;
  }

  function owner(info) {
    $('owner').hidden = false;
    $('raw').href = '/player/raw/' + enc(info.id) + '?dl=1';
    showShare(info);
    $('share').onclick = () =>
      json('/player/api/' + (info.shared ? 'unshare' : 'share') + '?id=' + enc(info.id), { method: 'POST' }).then((r) => {
        info.shared = r.shared;
        info.url = r.url;
        showShare(info);
      });
    json('/player/api/list').then((list) => list.forEach((m) => $('media').append(item(m.name, '/player?id=' + enc(m.id)))));
    json('/player/api/files').then((list) => list.forEach((f) => $('files').append(item(f.name, '/player/raw/' + enc(f.id) + '?dl=1'))));
    json('/player/api/fs/roots').then((roots) => {
      roots.forEach((r) => $('roots').append(new Option(r.path, r.id)));
      $('roots').onchange = () => explore($('roots').value, '');
      if (roots.length) explore(roots[0].id, '');
    });
  }

  function explore(root, path) {
    $('path').textContent = '/' + path;
    json('/player/api/fs/list?root=' + enc(root) + '&path=' + enc(path)).then((dir) => {
      const ul = $('entries');
      ul.replaceChildren();
      if (path) {
        const up = item('..', '#');
        up.firstChild.onclick = (e) => { e.preventDefault(); explore(root, path.split('/').slice(0, -1).join('/')); };
        ul.append(up);
      }
      dir.entries.forEach((f) => {
        const rel = path ? path + '/' + f.name : f.name;
        const li = item(f.name + (f.dir ? '/' : ''), f.dir ? '#' : '/player/fs/raw?root=' + enc(root) + '&path=' + enc(rel));
        if (f.dir) {
          li.firstChild.onclick = (e) => { e.preventDefault(); explore(root, rel); };
        } else {
          const del = document.createElement('button');
          del.textContent = 'Supprimer';
          del.onclick = () => confirm('Supprimer ' + f.name + ' ?') &&
            json('/player/api/fs/delete?root=' + enc(root) + '&path=' + enc(rel), { method: 'POST' }).then(() => explore(root, path));
          li.append(del);
        }
        ul.append(li);
      });
    });
  }

  json(infoUrl)
    .then((info) => {
      play(info);
      if (!shared) owner(info);
    })
    .catch((e) => { $('status').textContent = 'Média introuvable (' + e.message + ').'; });
})();
