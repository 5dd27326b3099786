/*
 * Fills a search form with two embedded lists when its data is created: the volume list in
 * eafc_flexpanelap, then the catalogue file list in eafc_eafc_flexpanelap. Both lists open with
 * permission checking turned on.
 */
package kd.eafc.fr.formplugin.general;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.ListShowParameter;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

public class VolumeSearchFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener {

    public void afterCreateNewData(EventObject e) {
        initVolumeList();
        initVolumeFileList();
    }

    /**
     * Returns a new empty list on each call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    private void initVolumeList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_volume_layout");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_flexpanelap");
        // The volume list receives "menu" set to "search" and, below, this view's entity id as the
        // permission entity to check against.
        lsp.setCustomParam("menu", "search");
        lsp.setShowTitle(false);
        //配置权限的参数
        lsp.setHasRight(true);
        //配置权限的标识
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
        lsp.setCaption(ResManager.loadKDString("案卷级检索", "VolumeSearchFormPlugin_0", "eafc-fr", new Object[0]));
        this.getView().showForm(lsp);
    }


    private void initVolumeFileList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_cataloguefile_inh");
        // The catalogue file list gets no custom parameters or caption.
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_eafc_flexpanelap");
        lsp.setShowTitle(false);
        //配置权限的参数
        lsp.setHasRight(true);

        this.getView().showForm(lsp);
    }

}
