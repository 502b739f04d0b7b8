// Keys of the screen pages: Enter, Page Up/Down and the function keys are sent to the host.

// Submits the screen form.
function checkandsubmit() {
	document.frmScreen.submit();
}

// Called on keydown: a key the host knows is posted as keyInput, the others are typed as usual.
function doSomeThing(e) {
	e = e || window.event;
	var sKey = null;
	if (e.keyCode == 13) sKey = "Enter";
	else if (e.keyCode == 33) sKey = "Page_Up";
	else if (e.keyCode == 34) sKey = "Page_Down";
	else if (e.keyCode >= 112 && e.keyCode <= 123) sKey = (e.shiftKey ? "Shift+F" : "F") + (e.keyCode - 111);
	if (sKey == null) return true;
	document.frmScreen.elements["action"].value = "key";
	document.frmScreen.elements["keyInput"].value = sKey;
	checkandsubmit();
	return stopEvent(e);
}

// Keeps the browser from acting on the event itself.
function stopEvent(e) {
	e = e || window.event;
	if (e.preventDefault) e.preventDefault();
	return false;
}
