// Reads the page's login form for the password vault: the password field and the username or
// email field before it. Gives {origin, username, password}, {error} when the form posts to
// another origin, or null when the page has no password field.
(function () {
  var password = document.querySelector('input[type=password]');
  if (!password) return null;
  var form = password.form;
  if (form) {
    try {
      if (new URL(form.action || location.href, location.href).origin !== location.origin) return { error: 'cross-origin form' };
    } catch (e) {
      return { error: 'unreadable form address' };
    }
  }
  var inputs = Array.prototype.slice.call((form || document).querySelectorAll('input'));
  var username = null;
  for (var i = inputs.indexOf(password) - 1; i >= 0 && !username; i--) {
    if (/^(text|email|tel)$/i.test(inputs[i].type)) username = inputs[i];
  }
  return { origin: location.origin, username: username ? username.value : '', password: password.value };
})();
