// Stand-in for the platform's ways of showing a form.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InContainer, Floating, InCurrentForm, NonModal, NewTabPage, ModalDialog,
    ConfirmDialog, NewBrowserPage, IFrame, Default, Drawer
}
