package ru.solvotor.solvotor;

/**
 * The login and register pages: the page screen, full screen and without an action bar (see the
 * manifest's theme).
 */
public class FullPageActivity extends PageActivity {
}
