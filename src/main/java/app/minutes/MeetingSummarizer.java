/*
 * Builds a language-aware meeting-minutes prompt from a selected template and the meeting text,
 * then starts a streamed model call that a StreamCallbackAdapter drives. Constructors trim and
 * filter the supplied template and field maps, and fall back to one built-in template when no
 * usable template remains. The template list, the selected name and the field map are shared
 * state, read and replaced only under one lock, so selection and prompt building see a consistent
 * set. summarize fills the template's paste area, appends a language rule from the request config
 * and hands the prompt to the CallStarter. reportError, given a per-call flag, lets onError fire
 * at most once.
 */
package app.minutes;


import ai.obdanix.live.MeetingRequest;
import ai.obdanix.live.StreamListener;

import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.PromptRequest;

import app.logging.TaggedLogger;

import callbacks.StreamCallbackAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import sdk.api.CallStarter;
import sdk.api.StreamHandle;

public final class MeetingSummarizer {
   private static final String DEFAULT_TEMPLATE_NAME = "MeetingMinutes";
   /**
    * Built-in Markdown template; it contains the exact paste placeholder, so fillPasteArea takes
    * its direct-replace branch for it.
    */
   private static final String SYSTEM_PROMPT = String.join("\n", "# Role: 专业会议助理", "", "## 核心指令", "1. 请严重遵循语言规则，自动识别我输入内容的语言，并使用相同的语言进行输出包括标题、结构、内容（严禁输出非输入语言内容，包括会议模板，要将模板翻译成输入的语言类型）；", "2. 请根据会议的核心内容，自动提取并生成一个精准的会议标题。", "3. 结构化输出：请严格按照下方提供的Markdown框架进行结构化整理，确保排版清晰。", "", "## 输入内容", "[请在此处粘贴会议录音转写文本或草稿笔记]", "", "## 输出框架", "# 🎯 [AI自动生成的会议标题]", "", "**⏰ 会议基本信息**", "- 日期与时间：[提取或留白待填]", "- 地点/会议链接：[提取或留白待填]", "- 参会人员：[提取或留白待填]", "", "**📝 核心议题与结论**", "### [议题1名称]", "- **讨论摘要**：[简明扼要概括该议题的讨论过程]", "- **达成结论**：", "  1. [结论1]", "  2. [结论2]", "", "### [议题2名称]", "- **讨论摘要**：[简明扼要概括该议题的讨论过程]", "- **达成结论**：", "  1. [结论1]", "", "**✅ 待办事项**", "- [ ] [任务描述] - @[负责人] - 截止日期: [时间]", "- [ ] [任务描述] - @[负责人] - 截止日期: [时间]");
   private static final String PASTE_PLACEHOLDER = "[请在此处粘贴会议录音转写文本或草稿笔记]";
   /**
    * Matches the first bracketed span that has no inner ']' and contains 粘贴, e.g. "[在这里粘贴文本]";
    * used only when the exact placeholder is absent.
    */
   private static final Pattern PASTE_PATTERN = Pattern.compile("\\[[^\\]]*粘贴[^\\]]*\\]");
   /**
    * Keys are lower-case, so lookups must lower-case the tag with Locale.ROOT first.
    */
   private static final Map<String, String> LANGUAGE_NAMES = buildLanguageNames();
   private final CallStarter llmApi;
   private final TaggedLogger logger = TaggedLogger.forClass(MeetingSummarizer.class);
   private final Object lock = new Object();
   /**
    * Immutable list, replaced as a whole by loadTemplates rather than edited in place; after
    * construction it holds at least one template.
    */
   private List<Template> templates;
   private String selectedTemplateName;
   /**
    * Never null after construction; either an empty map or an unmodifiable map of trimmed keys to
    * non-empty, de-duplicated field lists.
    */
   private Map<String, List<String>> fieldsByTemplate;
   private String language = "";

   public MeetingSummarizer(CallStarter llmApi) {
      this(llmApi, null, null);
   }

   public MeetingSummarizer(CallStarter llmApi, Map<String, String> templates) {
      this(llmApi, templates, null);
   }

   public MeetingSummarizer(CallStarter llmApi, Map<String, String> templates, Map<String, List<String>> fieldsByTemplate) {
      this(llmApi, templates, fieldsByTemplate, "");
   }

   /**
    * Templates load before fields; if the supplied map is null, empty or has only blank names or
    * bodies, loadTemplates leaves the list null and the built-in default is loaded. A null
    * language becomes "" and other values are trimmed.
    */
   public MeetingSummarizer(CallStarter llmApi, Map<String, String> templates, Map<String, List<String>> fieldsByTemplate, String language) {
      this.llmApi = Objects.requireNonNull(llmApi, "llmApi cannot be null");
      this.loadTemplates(templates);
      if (this.templates == null || this.templates.isEmpty()) {
         this.loadTemplates(this.defaultTemplates());
      }

      this.setFieldsByTemplate(fieldsByTemplate);
      this.language = language == null ? "" : language.trim();
   }

   // Lets the stream callback report an error to the listener at most once.
   public static void reportError(MeetingSummarizer summarizer, AtomicBoolean errorReported, StreamListener callback, Throwable throwable) {
      summarizer.reportErrorIfFirst(errorReported, callback, throwable);
   }

   /**
    * Returns the stored unmodifiable list, or an empty list when the selected template has no
    * field entry.
    */
   public List<String> getCurrentFields() {
      synchronized (this.lock) {
         String currentName = this.selectedTemplateName;
         if (currentName == null) {
            return Collections.emptyList();
         } else {
            List<String> templateFields = this.fieldsByTemplate.get(currentName);
            return templateFields == null ? Collections.emptyList() : templateFields;
         }
      }
   }

   public String getLanguage() {
      return this.language;
   }

   public String getCurrentTemplate() {
      synchronized (this.lock) {
         return this.selectedTemplateName;
      }
   }

   /**
    * The name is trimmed before lookup, so " Notes " finds the entry stored as "Notes"; a blank
    * name returns empty without taking the lock.
    */
   public List<String> getFields(String templateName) {
      String trimmedName = this.trimToNull(templateName);
      if (trimmedName == null) {
         return Collections.emptyList();
      } else {
         synchronized (this.lock) {
            List<String> fields = this.fieldsByTemplate.get(trimmedName);
            return fields == null ? Collections.emptyList() : fields;
         }
      }
   }

   public Map<String, List<String>> getFieldsByTemplate() {
      synchronized (this.lock) {
         return this.fieldsByTemplate;
      }
   }

   /**
    * Returns a fresh list in template order, so callers may modify it without touching internal
    * state.
    */
   public List<String> getTemplateNames() {
      synchronized (this.lock) {
         List<String> names = new ArrayList<>(this.templates.size());
         Iterator<Template> iterator = this.templates.iterator();

         while (iterator.hasNext()) {
            Template template = iterator.next();
            names.add(template.name);
         }

         return names;
      }
   }

   /**
    * Matching is exact and case-sensitive after trimming. On an unknown name the lock is released,
    * the selection is left unchanged, and the message quotes the untrimmed argument.
    */
   public void selectTemplate(String templateName) {
      String trimmedName = this.trimToNull(templateName);
      if (trimmedName == null) {
         throw new IllegalArgumentException("templateName cannot be null or blank");
      } else {
         synchronized (this.lock) {
            Iterator<Template> iterator = this.templates.iterator();

            while (iterator.hasNext()) {
               Template template = iterator.next();
               if (template.name.equals(trimmedName)) {
                  this.selectedTemplateName = template.name;
                  return;
               }
            }
         }

         throw new IllegalArgumentException("未找到指定的会议总结模版: " + templateName);
      }
   }

   /**
    * The prompt is built on the calling thread from the template selected at this moment; a later
    * selectTemplate does not affect a call already started.
    */
   public StreamHandle summarize(MeetingRequest request, StreamListener listener) {
      Objects.requireNonNull(request, "request cannot be null");
      Objects.requireNonNull(listener, "callback cannot be null");
      String prompt = this.buildPrompt(request.getContent(), request.getConfig());
      PromptRequest promptRequest = new PromptRequest(prompt, "xdeepseekv3", false);
      // The flag and buffer are created per call, so concurrent summaries never share error state
      // or accumulated text.
      AtomicBoolean errorReported = new AtomicBoolean(false);
      StringBuilder buffer = new StringBuilder();
      this.logger.debug("Starting meeting summary");
      return this.llmApi.startCall(promptRequest, new StreamCallbackAdapter(this, errorReported, listener, buffer, request, 5));
   }

   private void setFieldsByTemplate(Map<String, List<String>> fieldsByTemplate) {
      Map<String, List<String>> normalized = this.normalizeFieldsMap(fieldsByTemplate);
      synchronized (this.lock) {
         this.fieldsByTemplate = normalized;
      }
   }

   // Replaces the template list; keeps the current selection if it still exists, else selects the first template.
   private void loadTemplates(Map<String, String> rawTemplates) {
      // An empty parse result returns without touching any field, which is why the constructor
      // checks for a null list afterward.
      List<Template> parsed = this.buildTemplates(rawTemplates);
      if (!parsed.isEmpty()) {
         synchronized (this.lock) {
            String previousSelected = this.selectedTemplateName;
            List<Template> copy = new ArrayList<>(parsed.size());

            Template template;
            // Each parsed template is null-checked while it is copied into the list that becomes
            // unmodifiable.
            for (Iterator<Template> iterator = parsed.iterator(); iterator.hasNext(); copy.add(template)) {
               template = iterator.next();
               Objects.requireNonNull(template);
            }

            this.templates = Collections.unmodifiableList(copy);
            // Keeps the old selection only if a template with the same name survives; e.g.
            // selected "A" with new names [B, C] falls through and selects "B".
            if (previousSelected != null) {
               Iterator<Template> iterator = this.templates.iterator();

               while (iterator.hasNext()) {
                  Template entry = iterator.next();
                  if (entry.name.equals(previousSelected)) {
                     this.selectedTemplateName = previousSelected;
                     return;
                  }
               }
            }

            this.selectedTemplateName = this.templates.get(0).name;
         }
      }
   }

   /**
    * A null config asks the model to mirror the input language; otherwise the instruction names
    * the target language and overrides the template's own language rule. The instruction is
    * appended after the filled body, separated by a blank line.
    */
   private String buildPrompt(String content, LanguageCode config) {
      Template template = this.selectCurrentTemplate();
      String filledBody = this.fillPasteArea(template.body, content);
      String languageInstruction;
      if (config == null) {
         languageInstruction = "如果模版未显式指定语言，请使用与输入相同的语言输出。";
      } else {
         languageInstruction = "【输出语言要求·最高优先级】请使用 " + languageLabel(config) + " 输出全部内容（标题、各级小标题、字段名、正文、列表项）。即使输入是其它语言，也必须翻译成该语言；忽略模版中与此冲突的默认语言规则。";
      }

      return filledBody + "\n\n" + languageInstruction;
   }

   private static Map<String, String> buildLanguageNames() {
      Map<String, String> names = new LinkedHashMap<>();
      names.put("en", "English（英语）");
      names.put("ja", "日本語（日语）");
      names.put("ko", "한국어（韩语）");
      names.put("zh-cn", "简体中文");
      names.put("zh-hans", "简体中文");
      names.put("zh-hant", "繁體中文");
      names.put("zh-tw", "繁體中文");
      names.put("zh-hk", "繁體中文");
      names.put("es", "Español（西班牙语）");
      names.put("pt", "Português（葡萄牙语）");
      names.put("fr", "Français（法语）");
      names.put("de", "Deutsch（德语）");
      names.put("it", "Italiano（意大利语）");
      names.put("ru", "Русский（俄语）");
      names.put("ar", "العربية（阿拉伯语）");
      names.put("th", "ภาษาไทย（泰语）");
      names.put("vi", "Tiếng Việt（越南语）");
      names.put("id", "Bahasa Indonesia（印尼语）");
      return names;
   }

   // Looks up a display name by full tag first, then by language only, falling back to the raw tag.
   private static String languageLabel(LanguageCode config) {
      // Example: "zh-CN" hits "zh-cn" directly; "en-US" misses, then its language "en" hits; "sw"
      // misses both and the raw tag is returned in its original case.
      String tag = config.getTag().toLowerCase(Locale.ROOT);
      String label = LANGUAGE_NAMES.get(tag);
      if (label != null) {
         return label;
      } else {
         label = LANGUAGE_NAMES.get(config.getLanguage().toLowerCase(Locale.ROOT));
         return label != null ? label : config.getTag();
      }
   }

   /**
    * Repairs state instead of failing: a selection that no longer exists is reset to the first
    * template, and an empty list is refilled with the default. Calling loadTemplates while holding
    * the lock works because synchronized is reentrant.
    */
   private Template selectCurrentTemplate() {
      synchronized (this.lock) {
         if (this.templates != null && !this.templates.isEmpty()) {
            if (this.selectedTemplateName != null) {
               Iterator<Template> iterator = this.templates.iterator();

               while (iterator.hasNext()) {
                  Template entry = iterator.next();
                  if (entry.name.equals(this.selectedTemplateName)) {
                     return entry;
                  }
               }
            }

            Template fallback = this.templates.get(0);
            this.selectedTemplateName = fallback.name;
            return fallback;
         } else {
            this.loadTemplates(this.defaultTemplates());
            return this.templates.get(0);
         }
      }
   }

   // Inserts the input at the paste placeholder, or appends it as a quoted input section if none is found.
   private String fillPasteArea(String template, String input) {
      // Null input becomes "", so the placeholder is still removed rather than left in the prompt.
      String replacement = input == null ? "" : input.trim();
      if (template.contains("[请在此处粘贴会议录音转写文本或草稿笔记]")) {
         // String.replace substitutes every occurrence of the exact placeholder, not just the
         // first.
         return template.replace("[请在此处粘贴会议录音转写文本或草稿笔记]", replacement);
      } else {
         Matcher matcher = PASTE_PATTERN.matcher(template);
         if (matcher.find()) {
            StringBuilder sb = new StringBuilder(template);
            // Only the first regex match is replaced; any later bracketed paste hints stay in the
            // text.
            sb.replace(matcher.start(), matcher.end(), replacement);
            return sb.toString();
         } else {
            // With no paste area at all, the input is appended under an input heading, fenced by
            // triple quotes.
            return template + "\n\n## 输入内容\n\"\"\"\n" + replacement + "\n\"\"\"";
         }
      }
   }

   private void reportErrorIfFirst(AtomicBoolean errorReported, StreamListener callback, Throwable throwable) {
      // compareAndSet lets only the first caller flip the flag, so onError fires once even if
      // errors arrive from several threads.
      if (errorReported.compareAndSet(false, true)) {
         callback.onError(throwable);
      }
   }

   private Map<String, String> defaultTemplates() {
      Map<String, String> templates = new LinkedHashMap<>();
      templates.put("MeetingMinutes", SYSTEM_PROMPT);
      return templates;
   }

   /**
    * Entries with a blank name or blank body are skipped, and both are trimmed. Distinct keys such
    * as "A" and " A" both become "A", giving two templates with the same name; name lookups then
    * find the earlier one.
    */
   private List<Template> buildTemplates(Map<String, String> raw) {
      List<Template> parsedTemplates = new ArrayList<>();
      if (raw != null && !raw.isEmpty()) {
         Iterator<Map.Entry<String, String>> iterator = raw.entrySet().iterator();

         while(true) {
            Map.Entry<String, String> entry;
            String name;
            do {
               if (!iterator.hasNext()) {
                  return parsedTemplates;
               }

               entry = iterator.next();
               name = this.trimToNull(entry.getKey());
            } while(name == null);

            String trimmedBody = this.trimToNull(entry.getValue());
            if (trimmedBody != null) {
               parsedTemplates.add(new Template(name, trimmedBody));
            }
         }
      } else {
         return parsedTemplates;
      }
   }

   /**
    * Trims, drops blanks and removes duplicates while keeping first-seen order; e.g. [" a", "a",
    * "", "b"] becomes [a, b].
    */
   private List<String> normalizeFieldNames(List<String> rawNames) {
      if (rawNames != null && !rawNames.isEmpty()) {
         Set<String> names = new LinkedHashSet<>();
         Iterator<String> iterator = rawNames.iterator();

         while(iterator.hasNext()) {
            String name = this.trimToNull(iterator.next());
            if (name != null) {
               names.add(name);
            }
         }

         return names.isEmpty() ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(names));
      } else {
         return Collections.emptyList();
      }
   }

   /**
    * Keys whose field lists normalize to empty are dropped; keys are not checked against the
    * loaded template names.
    */
   private Map<String, List<String>> normalizeFieldsMap(Map<String, List<String>> rawFieldsMap) {
      if (rawFieldsMap != null && !rawFieldsMap.isEmpty()) {
         Map<String, List<String>> normalized = new LinkedHashMap<>();
         Iterator<Map.Entry<String, List<String>>> iterator = rawFieldsMap.entrySet().iterator();

         while(true) {
            Map.Entry<String, List<String>> entry;
            String key;
            do {
               if (!iterator.hasNext()) {
                  return normalized.isEmpty() ? Collections.<String, List<String>>emptyMap() : Collections.unmodifiableMap(normalized);
               }

               entry = iterator.next();
               key = this.trimToNull(entry.getKey());
            } while(key == null);

            List<String> fields = this.normalizeFieldNames(entry.getValue());
            if (!fields.isEmpty()) {
               normalized.put(key, fields);
            }
         }
      } else {
         return Collections.emptyMap();
      }
   }

   /**
    * Collapses null, empty and whitespace-only input to null, so callers need only one null check.
    */
   private String trimToNull(String value) {
      if (value == null) {
         return null;
      } else {
         String trimmed = value.trim();
         return trimmed.isEmpty() ? null : trimmed;
      }
   }
}
