// Stand-in for the platform's Save operation (operation type "save").
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
