// Stand-in for the host platform: the Audit operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Audit extends FormOperate {
}
