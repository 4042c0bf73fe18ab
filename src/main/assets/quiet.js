// Quiet mode: visually hides recognized ad containers, adblock warnings and intrusive overlays
// the way the site rules do (opacity 0, no pointer events), and keeps doing so as the page
// changes. It runs on commit and again on finish, so it does its work once per document.
(function () {
  if (window.__quietMode) return;
  window.__quietMode = true;
  var selectors = [
    'ins.adsbygoogle', '[id^="google_ads"]', '[id^="div-gpt-ad"]', 'iframe[src*="doubleclick.net"]',
    'iframe[src*="googlesyndication.com"]', '[class*="ad-container"]', '[class*="ad-slot"]',
    '[class*="advert"]', '[id*="advert"]', '[class*="sponsored"]', '[data-ad-slot]', '[data-ad-unit]',
    '[class*="adblock"]', '[id*="adblock"]', '[class*="ad-blocker"]', '[class*="adblocker"]',
    '[class*="paywall-overlay"]', '[class*="newsletter-popup"]', '[class*="interstitial"]'
  ];
  // A word in a class or id counts only as a whole name or a hyphen-separated part of one
  // (ad-container, top-ad-container), never inside another word (head-container).
  var words = selectors.map(function (selector) {
    var word = /^\[(class|id)\*="(.+)"\]$/.exec(selector);
    return word && { attribute: word[1], pattern: new RegExp('(^|[\\s-])' + word[2] + '($|[\\s-])') };
  });
  function hide() {
    for (var i = 0; i < selectors.length; i++) {
      var word = words[i];
      try {
        document.querySelectorAll(selectors[i]).forEach(function (e) {
          if (word && !word.pattern.test(e.getAttribute(word.attribute))) return;
          e.style.setProperty('opacity', '0', 'important');
          e.style.setProperty('pointer-events', 'none', 'important');
        });
      } catch (err) {}
    }
  }
  hide();
  var pending = false;
  new MutationObserver(function () {
    if (pending) return;
    pending = true;
    setTimeout(function () { pending = false; hide(); }, 200);
  }).observe(document.documentElement, { childList: true, subtree: true });
})();
