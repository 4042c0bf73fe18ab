// Fills a saved login ({id, origin, username, password}, the argument below) into the page's
// login form as typing would, and never submits it. Gives "filled", or another string when it
// cannot, as for a form that posts to another origin.
(function (login) {
  if (location.origin !== login.origin) return 'other origin';
  var password = document.querySelector('input[type=password]');
  if (!password) return 'no login form';
  if (password.form) {
    try {
      if (new URL(password.form.action || location.href, location.href).origin !== location.origin) return 'cross-origin form';
    } catch (e) {
      return 'unreadable form address';
    }
  }
  var inputs = Array.prototype.slice.call((password.form || document).querySelectorAll('input'));
  var username = null;
  for (var i = inputs.indexOf(password) - 1; i >= 0 && !username; i--) {
    if (/^(text|email|tel)$/i.test(inputs[i].type)) username = inputs[i];
  }
  var setValue = Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set;
  function type(input, value) {
    input.focus();
    setValue.call(input, value);
    input.dispatchEvent(new Event('input', { bubbles: true }));
    input.dispatchEvent(new Event('change', { bubbles: true }));
  }
  if (username) type(username, login.username);
  type(password, login.password);
  return 'filled';
})({{LOGIN}});
