/*
 * Replaces the standard data source of a single-select tax-file picker with rows fetched by
 * SalaryTaxFileRelServiceHelper.findTaxFilesOfEmployee. The caller passes regionId, personId and
 * an optional excludeIds list as custom parameters. beforeCreateListDataProvider installs the
 * inner provider. Its getData asks the helper only for the top-level properties that the list
 * columns need, then copies them into the row type the list expects.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;

/**
 * @Description: 个税档案F7列表插件
 */
public final class TaxFileF7List extends HRDataBaseList{

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    	// The source is cast to ListShowParameter, so this plugin assumes it is opened as a list.
    	ListShowParameter listShowParameter = (ListShowParameter) e.getSource();
	    //设置为F7单选列表
	    listShowParameter.setMultiSelect(false);
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    	// Every page request from the list now goes through DataProviderImpl.getData.
    	args.setListDataProvider(new TaxFileF7List.DataProviderImpl());
	}
	
	private class DataProviderImpl extends ListDataProvider {
	    @Override
	    public int getBillDataCount() {
	        // Delegates to the standard count query; the helper plays no part in the count.
	        return super.getBillDataCount();
	    }
	
	    @Override
	    public DynamicObjectCollection getData(int start, int limit) {
	        // The super call runs only to get a collection of the list's own row type; it is
	        // cleared right away and refilled from the helper.
	        DynamicObjectCollection result = super.getData(start, limit);
	        result.clear();
	        FormShowParameter parameter = TaxFileF7List.this.getView().getFormShowParameter();
	        Long regionId = BaseDataConverter.convert(parameter.getCustomParam("regionId"), Long.class);
	        Long personId = BaseDataConverter.convert(parameter.getCustomParam("personId"), Long.class);
	        // Stays null when the caller passes no excludeIds; when passed, the value must be a
	        // List<Long> or the cast fails.
	        Set<Long> excludeIds = null;
	        Object excludeIdsObj = parameter.getCustomParam("excludeIds");
	        if (excludeIdsObj != null) {
	            excludeIds = Sets.newHashSet((List<Long>) excludeIdsObj);
	        }
	        List<ListField> listFields = getListFields();
	        DynamicObjectType entityType = getEntityType();
	        String prefix = entityType.getName() + ".";
	        DataEntityPropertyCollection properties = entityType.getProperties();
			// Each column key is reduced to a top-level property name: the entity-name prefix is
			// removed, then everything from the first dot onward is cut. For example, with entity
			// name "T", the key "T.region.name" becomes "region.name" and then "region". Keys that
			// match no property of the entity are dropped, and duplicates collapse in the set.
			Set<String> props = listFields.stream().map(ListField::getListFieldKey).map(e -> {
				if (e.startsWith(prefix)) {
					e = e.substring(prefix.length());
				}
				int index;
				if ((index = e.indexOf('.')) > 0) {
					return e.substring(0, index);
				}
				return e;
			}).filter(properties::containsKey).collect(Collectors.toSet());
	        List<DynamicObject> fileInfos =
	            SalaryTaxFileRelServiceHelper.findTaxFilesOfEmployee(regionId, personId, props, excludeIds);
	        // With no matching files the cleared, empty collection is returned.
	        if (CollectionUtils.isEmpty(fileInfos)) {
	            return result;
	        }
	        // Properties are looked up again on the result's own type, so values are set through
	        // the descriptors of the rows being filled.
	        entityType = result.getDynamicObjectType();
	        properties = entityType.getProperties();
	        for (DynamicObject next : fileInfos) {
	            Object object = result.addNew();
	            for (String prop : props) {
	                IDataEntityProperty property = properties.get(prop);
	                Object value = property.getValue(next);
	                // A null value leaves the new row's default for that column in place.
	                if (value == null) {
	                    continue;
	                }
	                if (property instanceof BasedataProp) {
	                    // For basedata columns, every property of the fetched reference is copied
	                    // into a new instance of this column's complex type before it is assigned
	                    // to the row.
	                    IDataEntityType complexType = ((BasedataProp)property).getComplexType();
	                    DataEntityPropertyCollection properties1 = complexType.getProperties();
	                    Object instance = complexType.createInstance();
	                    for (IDataEntityProperty pro : properties1) {
	                        pro.setValue(instance, pro.getValue(value));
	                    }
	                    value = instance;
	                }
	                property.setValue(object, value);
	            }
	        }
	        return result;
	    }
	}
}
