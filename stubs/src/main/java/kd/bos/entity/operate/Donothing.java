// Stand-in for the platform's Donothing operation (operation type "donothing": no data change).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
