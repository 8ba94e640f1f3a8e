// Перевод встроенной страницы по словарю window.__gramYazyk, который приложение кладёт перед ним:
// сначала вся фраза целиком, иначе фразы словаря, от длинных к коротким, по границам слов.
// Видимый текст, placeholder и title; заново — при каждом изменении страницы.
(function () {
  var y = window.__gramYazyk;
  if (!y || y.kod === 'ru') return;
  var slovar = y.slovar;
  var frazy = Object.keys(slovar).filter(function (k) { return k.length > 1; })
    .sort(function (a, b) { return b.length - a.length; })
    .map(function (k) { return k.replace(/[.*+?^${}()|[\]\\]/g, '\\$&'); });
  var re = frazy.length
    ? new RegExp('(?<![\\p{L}\\p{N}])(?:' + frazy.join('|') + ')(?![\\p{L}\\p{N}])', 'gu') : null;
  var KIR = /[А-Яа-яЁё]/;

  function t(s) {
    if (!s || !KIR.test(s)) return s;
    var celaya = s.trim();
    if (slovar[celaya]) return s.replace(celaya, slovar[celaya]);
    return re ? s.replace(re, function (f) { return slovar[f]; }) : s;
  }

  function perevesti(uzel) {
    if (uzel.nodeType === 3) {
      var novyj = t(uzel.nodeValue);
      if (novyj !== uzel.nodeValue) uzel.nodeValue = novyj;
      return;
    }
    if (uzel.nodeType !== 1 || uzel.tagName === 'SCRIPT' || uzel.tagName === 'STYLE') return;
    ['placeholder', 'title'].forEach(function (a) {
      if (uzel.hasAttribute(a)) uzel.setAttribute(a, t(uzel.getAttribute(a)));
    });
    for (var d = uzel.firstChild; d; d = d.nextSibling) perevesti(d);
  }

  window.__gramPerevod = t;
  document.addEventListener('DOMContentLoaded', function () {
    document.title = t(document.title);
    perevesti(document.body);
    new MutationObserver(function (izmeneniya) {
      izmeneniya.forEach(function (i) {
        if (i.type === 'characterData') perevesti(i.target);
        i.addedNodes.forEach(perevesti);
      });
    }).observe(document.body, {childList: true, subtree: true, characterData: true});
  });
})();
