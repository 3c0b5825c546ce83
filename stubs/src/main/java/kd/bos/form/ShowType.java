// Stand-in for the platform's ShowType: where a shown form opens (recorded only).
package kd.bos.form;

public enum ShowType { MainNewTabPage, Modal, InContainer, NonModal, Floating }
