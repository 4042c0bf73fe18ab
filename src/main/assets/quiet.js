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
  function hide() {
    for (var i = 0; i < selectors.length; i++) {
      try {
        document.querySelectorAll(selectors[i]).forEach(function (e) {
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
