// Stand-in for the platform's form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    Object getActionResult();
}
