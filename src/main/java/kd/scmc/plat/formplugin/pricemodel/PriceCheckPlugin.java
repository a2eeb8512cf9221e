/*
 * Builds the list of checkable fields for a chosen price list entity type. When "pricelistentity"
 * changes, the metadata of the type named by the selection's number is loaded. Its fields are
 * filtered to drop a fixed set of basic and audit field keys. "entryentity" is then rebuilt with
 * one row per remaining field, holding its key and display name. Clicks on the "tbmain" toolbar
 * are also registered for this plugin.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PriceCheckPlugin extends AbstractBillPlugIn implements ItemClickListener
{

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // This routes clicks on the "tbmain" toolbar to this plugin as an ItemClickListener.
        addItemClickListeners(new String[]
                { "tbmain" });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String key = e.getProperty().getName();
        switch (key)
        {
            case "pricelistentity":
                // A cleared selection leaves the existing rows of "entryentity" untouched.
                Object entity = getModel().getValue("pricelistentity");
                if (entity != null)
                {
                    // The selected object's "number" is used as the entity key whose metadata is
                    // looked up.
                    String number = ((DynamicObject) entity).getString("number");
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
                    if (mainEntityType != null)
                    {
                        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
                        Iterator<String> iterator = allFields.keySet().iterator();
                        // 去掉基础字段和系统字段，只保留可供校验的字段
                        while (iterator.hasNext())
                        {
                            String next = iterator.next();
                            if ("number".equals(next) || "name".equals(next) || "ctrlstrategy".equals(next)
                                    || "description".equals(next) || "materialgroupname".equals(next)
                                    || "materialname".equals(next) || "model".equals(next) || "remark".equals(next)
                                    || "baseunit".equals(next) || "baseqtyfrom".equals(next) || "baseqtyto".equals(next)
                                    || "price".equals(next))
                            {
                                // Removal goes through the iterator so the key set can shrink
                                // while being walked. The next "continue" skips the audit-field
                                // test for a key already removed.
                                iterator.remove();
                                allFields.remove(next);
                                continue;
                            }
                            if ("creator".equals(next) || "createtime".equals(next) || "modifier".equals(next)
                                    || "modifytime".equals(next) || "auditor".equals(next) || "audittime".equals(next)
                                    || "disabler".equals(next) || "disabledate".equals(next))
                            {
                                iterator.remove();
                                allFields.remove(next);
                                continue;
                            }
                        }
                        // Old rows are deleted first, so the grid lists only the new type's
                        // fields. Rows are then created in one batch sized to the filtered map.
                        // They are filled by index in the map's key order: the first key goes to
                        // row 0, the second to row 1, and so on.
                        getModel().deleteEntryData("entryentity");
                        getModel().batchCreateNewEntryRow("entryentity", allFields.size());
                        int rowIndex = 0;
                        for (String field : allFields.keySet())
                        {
                            buildRow(mainEntityType, rowIndex, field);
                            rowIndex++;
                        }

                    }
                }
                break;
        }
        // The view refresh runs after every property change, not only after a change to
        // "pricelistentity".
        getView().updateView("entryentity");
    }

    private void buildRow(MainEntityType mainEntityType, int rowIndex, String field)
    {

        getModel().setValue("signid", field, rowIndex);

        // The display name is copied as a LocaleString, so "signname" keeps every language the
        // metadata defines.
        DynamicProperty property = (DynamicProperty) mainEntityType.findProperty(field);
        LocaleString signName = property.getDisplayName();
        getModel().setValue("signname", signName, rowIndex);

    }

}
