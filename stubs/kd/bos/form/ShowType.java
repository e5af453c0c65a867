// Stand-in for the platform: how a form opens.
package kd.bos.form;

public enum ShowType {
    Default, Modal, MainNewTabPage, NewWindow, InContainer, NonModal, Floating
}
