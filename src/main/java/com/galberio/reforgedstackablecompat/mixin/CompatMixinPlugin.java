/*
 * Uses this Mixin config plugin's callbacks to reach into the running Mixin service by reflection,
 * then removes the anvil-menu mixin from the StackableItems config during getMixins. Both
 * reflective paths start at MixinService.getService() and follow the private field chain
 * transformationHandler, transformer, processor. The acceptTargets path only logs what the
 * processor holds, while getMixins edits a config found in its pendingConfigs list. The helpers
 * findField and findMethod resolve members up the class hierarchy, so the chain also works when a
 * field or method is declared on a superclass. Each missing member or null value prints a tagged
 * message and stops that path. Caught exceptions are printed rather than rethrown, so a reflective
 * failure is logged instead of reaching the Mixin loader.
 */
package com.galberio.reforgedstackablecompat.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class CompatMixinPlugin implements IMixinConfigPlugin {

    @Override
    public void onLoad(String mixinPackage) {
        System.out.println("[ReforgedStackableCompat] onLoad: " + mixinPackage);
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null keeps whatever refmap the JSON config itself names.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Every mixin in this plugin's own config is applied; the only filtering happens to
        // another config, inside getMixins.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        System.out.println("[ReforgedStackableCompat] acceptTargets()");

        // Diagnostic only: it logs the processor's pending and active config lists without
        // changing them.
        inspectMixinProcessor();
    }

    @Override
    public List<String> getMixins() {
        System.out.println("[ReforgedStackableCompat] getMixins()");

        // The removal runs as a side effect of this callback; nothing it does feeds the return
        // value.
        removeStackableAnvilMixin();

        // Null adds no mixin classes beyond those listed in this plugin's JSON config.
        return null;
    }

    /**
     * Walks MixinService, transformationHandler, transformer, processor and pendingConfigs, then
     * finds the config named stackableitems.mixins.json. It picks the first mapping entry whose
     * value text mentions MixAnvilMenu and passes the matched object to that config's removeMixin
     * method. Only the first matching config and the first matching entry are ever handled.
     */
    private void removeStackableAnvilMixin() {
        try {

            Class<?> mixinServiceClass =
                    Class.forName("org.spongepowered.asm.service.MixinService");

            Method getService =
                    mixinServiceClass.getMethod("getService");

            // getService is static, so it is invoked with a null receiver.
            Object mixinService =
                    getService.invoke(null);


            // Searches superclasses too, because the concrete service class may inherit the field;
            // null means no class in the chain declares it.
            Field transformationHandlerField =
                    findField(mixinService.getClass(), "transformationHandler");

            if (transformationHandlerField == null) {

                System.out.println(
                        "[ReforgedStackableCompat] transformationHandler NOT FOUND"
                );

                return;
            }

            // Needed to read a private field from outside its declaring class; without it, get
            // throws IllegalAccessException.
            transformationHandlerField.setAccessible(true);

            Object transformationHandler =
                    transformationHandlerField.get(mixinService);

            if (transformationHandler == null) {

                System.out.println(
                        "[ReforgedStackableCompat] transformationHandler = NULL"
                );

                return;
            }


            Field transformerField =
                    findField(transformationHandler.getClass(), "transformer");

            if (transformerField == null) {

                System.out.println(
                        "[ReforgedStackableCompat] transformer NOT FOUND"
                );

                return;
            }

            transformerField.setAccessible(true);

            Object transformer =
                    transformerField.get(transformationHandler);

            if (transformer == null) {

                System.out.println(
                        "[ReforgedStackableCompat] transformer = NULL"
                );

                return;
            }


            Field processorField =
                    findField(transformer.getClass(), "processor");

            if (processorField == null) {

                System.out.println(
                        "[ReforgedStackableCompat] processor NOT FOUND"
                );

                return;
            }

            processorField.setAccessible(true);

            Object processor =
                    processorField.get(transformer);

            if (processor == null) {

                System.out.println(
                        "[ReforgedStackableCompat] processor = NULL"
                );

                return;
            }


            // Only this list is searched here, whereas the inspection path also dumps the
            // processor's configs field.
            Field pendingConfigsField =
                    findField(processor.getClass(), "pendingConfigs");

            if (pendingConfigsField == null) {

                System.out.println(
                        "[ReforgedStackableCompat] pendingConfigs NOT FOUND"
                );

                return;
            }

            pendingConfigsField.setAccessible(true);

            Object pendingConfigs =
                    pendingConfigsField.get(processor);

            // The pattern variable binds only when the value is a non-null List, so a null field
            // also takes this exit.
            if (!(pendingConfigs instanceof List<?> configs)) {

                System.out.println(
                        "[ReforgedStackableCompat] pendingConfigs is not a List"
                );

                return;
            }

            // Null entries, entries without a name field and configs with other names are skipped.
            // Every path inside the first config named stackableitems.mixins.json returns, so
            // later configs are never examined.
            for (Object config : configs) {

                if (config == null) {
                    continue;
                }


                Field nameField =
                        findField(config.getClass(), "name");

                if (nameField == null) {
                    continue;
                }

                nameField.setAccessible(true);

                Object configName =
                        nameField.get(config);

                // Putting the constant on the left means a null name simply fails the match
                // instead of throwing.
                if (!"stackableitems.mixins.json".equals(configName)) {
                    continue;
                }

                System.out.println(
                        "[ReforgedStackableCompat] Found StackableItems config"
                );

                Field mixinMappingField =
                        findField(config.getClass(), "mixinMapping");

                if (mixinMappingField == null) {

                    System.out.println(
                            "[ReforgedStackableCompat] mixinMapping NOT FOUND"
                    );

                    return;
                }

                mixinMappingField.setAccessible(true);

                Object mixinMapping =
                        mixinMappingField.get(config);

                if (!(mixinMapping instanceof Map<?, ?> mapping)) {

                    System.out.println(
                            "[ReforgedStackableCompat] mixinMapping is not a Map"
                    );

                    return;
                }

                System.out.println(
                        "[ReforgedStackableCompat] mixinMapping SIZE: "
                                + mapping.size()
                );

                Object foundMixin = null;

                String foundKey = null;

                // Matching uses each value's toString text, so it works for a single mixin object
                // as well as for a collection whose printed form lists one. Example: a value
                // printing as [MixAnvilMenu, OtherMixin] matches, and the collection is then
                // scanned for the element itself.
                for (Map.Entry<?, ?> entry : mapping.entrySet()) {

                    Object key = entry.getKey();

                    Object value = entry.getValue();

                    if (value == null) {
                        continue;
                    }

                    if (!value.toString().contains("MixAnvilMenu")) {
                        continue;
                    }

                    // A null key is logged as unknown; the key is used only in messages.
                    foundKey =
                            key != null
                                    ? key.toString()
                                    : "unknown";

                    // For a collection, foundMixin becomes the first element whose own text
                    // contains MixAnvilMenu. If no element does, it stays null even though the
                    // collection's text matched, and the NOT FOUND exit below is taken.
                    if (value instanceof Collection<?> collection) {

                        for (Object obj : collection) {

                            if (obj == null) {
                                continue;
                            }

                            if (obj.toString().contains("MixAnvilMenu")) {

                                foundMixin = obj;

                                break;
                            }
                        }

                    } else {

                        foundMixin = value;
                    }

                    System.out.println(
                            "[ReforgedStackableCompat] FOUND MixAnvilMenu:"
                    );

                    System.out.println(
                            "[ReforgedStackableCompat] KEY: "
                                    + foundKey
                    );

                    System.out.println(
                            "[ReforgedStackableCompat] VALUE: "
                                    + value.toString()
                    );

                    System.out.println(
                            "[ReforgedStackableCompat] MIXIN INFO: "
                                    + (
                                    foundMixin != null
                                            ? foundMixin.toString()
                                            : "NULL"
                            )
                    );

                    // Stops at the first matching entry, so any later entries mentioning
                    // MixAnvilMenu are left in place.
                    break;
                }

                if (foundMixin == null) {

                    System.out.println(
                            "[ReforgedStackableCompat] MixAnvilMenu NOT FOUND"
                    );

                    return;
                }

                System.out.println(
                        "[ReforgedStackableCompat] Removing mixin: "
                                + foundKey
                );


                // findMethod matches by name only, so with several overloads the one returned
                // depends on getDeclaredMethods order, which the JVM does not specify; the call
                // below passes exactly one argument.
                Method removeMixinMethod =
                        findMethod(config.getClass(), "removeMixin");

                if (removeMixinMethod == null) {

                    System.out.println(
                            "[ReforgedStackableCompat] removeMixin NOT FOUND"
                    );

                    return;
                }

                removeMixinMethod.setAccessible(true);

                // Passes either the matched collection element or the whole map value; a parameter
                // type mismatch surfaces as an exception caught below.
                removeMixinMethod.invoke(
                        config,
                        foundMixin
                );

                System.out.println(
                        "[ReforgedStackableCompat] SUCCESS: "
                                + foundKey
                                + " removed"
                );

                return;
            }

            // Reached only when no pending config carries the StackableItems name, including when
            // the list is empty.
            System.out.println(
                    "[ReforgedStackableCompat] stackableitems.mixins.json NOT FOUND"
            );

        } catch (Exception e) {

            // Reflection and invocation failures alike end here with a stack trace, and the method
            // returns normally so Mixin setup carries on.
            System.out.println(
                    "[ReforgedStackableCompat] ERROR removing MixAnvilMenu:"
            );

            e.printStackTrace();
        }
    }

    /**
     * Follows the same field chain as removeStackableAnvilMixin but only reads it, printing the
     * processor class and then its two config lists. Field names are resolved at runtime, so a
     * Mixin build with different internals ends at one of the NOT FOUND messages.
     */
    private void inspectMixinProcessor() {
        try {

            Class<?> mixinServiceClass =
                    Class.forName("org.spongepowered.asm.service.MixinService");

            Method getService =
                    mixinServiceClass.getMethod("getService");

            Object mixinService =
                    getService.invoke(null);


            Field transformationHandlerField =
                    findField(mixinService.getClass(), "transformationHandler");

            if (transformationHandlerField == null) {
                System.out.println(
                        "[ReforgedStackableCompat] transformationHandler NOT FOUND"
                );
                return;
            }

            transformationHandlerField.setAccessible(true);

            Object transformationHandler =
                    transformationHandlerField.get(mixinService);

            if (transformationHandler == null) {
                System.out.println(
                        "[ReforgedStackableCompat] transformationHandler = NULL"
                );
                return;
            }


            Field transformerField =
                    findField(transformationHandler.getClass(), "transformer");

            if (transformerField == null) {
                System.out.println(
                        "[ReforgedStackableCompat] transformer NOT FOUND"
                );
                return;
            }

            transformerField.setAccessible(true);

            Object transformer =
                    transformerField.get(transformationHandler);

            if (transformer == null) {
                System.out.println(
                        "[ReforgedStackableCompat] transformer = NULL"
                );
                return;
            }


            Field processorField =
                    findField(transformer.getClass(), "processor");

            if (processorField == null) {
                System.out.println(
                        "[ReforgedStackableCompat] processor NOT FOUND"
                );
                return;
            }

            processorField.setAccessible(true);

            Object processor =
                    processorField.get(transformer);

            if (processor == null) {
                System.out.println(
                        "[ReforgedStackableCompat] processor = NULL"
                );
                return;
            }

            System.out.println(
                    "[ReforgedStackableCompat] Processor: "
                            + processor.getClass().getName()
            );


            // pendingConfigs is dumped before configs, and each call has its own try block, so a
            // failure in one still lets the other run.
            inspectConfigList(processor, "pendingConfigs");


            inspectConfigList(processor, "configs");

        } catch (Exception e) {

            System.out.println(
                    "[ReforgedStackableCompat] ERROR:"
            );

            e.printStackTrace();
        }
    }

    /**
     * Prints the list size, then for each index prints the element's class and its name field when
     * one exists; null elements are printed as NULL and do not stop the loop.
     */
    private void inspectConfigList(Object processor, String fieldName) {
        try {

            Field field =
                    findField(processor.getClass(), fieldName);

            if (field == null) {

                System.out.println(
                        "[ReforgedStackableCompat] "
                                + fieldName
                                + " NOT FOUND"
                );

                return;
            }

            field.setAccessible(true);

            Object value =
                    field.get(processor);

            // The header is printed before the type check, so a non-list field still shows which
            // name was inspected.
            System.out.println(
                    "[ReforgedStackableCompat] === "
                            + fieldName
                            + " ==="
            );

            if (!(value instanceof List<?> list)) {

                System.out.println(
                        "[ReforgedStackableCompat] "
                                + fieldName
                                + " is not a List"
                );

                return;
            }

            System.out.println(
                    "[ReforgedStackableCompat] SIZE: "
                            + list.size()
            );

            for (int i = 0; i < list.size(); i++) {

                Object config =
                        list.get(i);

                if (config == null) {

                    System.out.println(
                            "[ReforgedStackableCompat] ["
                                    + i
                                    + "] NULL"
                    );

                    continue;
                }

                System.out.println(
                        "[ReforgedStackableCompat] ["
                                + i
                                + "] "
                                + config.getClass().getName()
                );


                Field nameField =
                        findField(config.getClass(), "name");

                if (nameField != null) {

                    nameField.setAccessible(true);

                    Object name =
                            nameField.get(config);

                    System.out.println(
                            "[ReforgedStackableCompat]     NAME: "
                                    + name
                    );
                }
            }

        } catch (Exception e) {

            System.out.println(
                    "[ReforgedStackableCompat] ERROR inspecting "
                            + fieldName
            );

            e.printStackTrace();
        }
    }

    /**
     * Checks the class itself, then each superclass, and returns the first declared field with
     * that name. getDeclaredField sees private fields but not inherited ones, which is why it
     * walks upward. Returns null once the walk passes Object; interfaces are not searched.
     */
    private Field findField(Class<?> clazz, String name) {
        Class<?> current = clazz;

        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }

        return null;
    }

    /**
     * Same upward walk for methods, matching by name alone with no check of parameter types.
     * Returns the first hit in the most derived class that declares one, or null.
     */
    private Method findMethod(Class<?> clazz, String name) {

        Class<?> current = clazz;

        while (current != null) {

            for (Method method : current.getDeclaredMethods()) {

                if (method.getName().equals(name)) {
                    return method;
                }
            }

            current = current.getSuperclass();
        }

        return null;
    }

    /**
     * Nothing is done before or after each mixin is applied; both hooks are empty.
     */
    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
    }

    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
    }
}
